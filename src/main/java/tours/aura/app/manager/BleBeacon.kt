/*
 * Holds one sighting of a BLE beacon: its identifiers, its signal strength and its last update
 * time.
 */
package tours.aura.app.manager

import java.util.Date

data class BleBeacon(val name: String,
                     val beaconId: String, val
                   major: Int,
                     val minor: Int,
                     val rssi: Int,
                     val lastUpdateTime: Date)
