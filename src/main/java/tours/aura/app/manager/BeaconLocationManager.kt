package tours.aura.app.manager

class BeaconLocationManager {

    var beaconRegionUuid: String? = null

    private var scanUpdateHandler: ((BleBeacon) -> Unit)? = null

    /**
     * Only this class can change the value.
     */
    var isScanning: Boolean = false
        private set

    companion object {
        const val REQUEST_ENABLE_BT = 12000
    }
}
