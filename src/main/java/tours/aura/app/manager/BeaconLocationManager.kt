package tours.aura.app.manager

class BeaconLocationManager {

    var beaconRegionUuid: String? = null

    private var scanUpdateHandler: ((BleBeacon) -> Unit)? = null

    var scanning: Boolean = false
        /**
         * Java callers see isScanning(). Only this class can change the value.
         */
        @JvmName("isScanning") get
        private set

    companion object {
        const val REQUEST_ENABLE_BT = 12000
    }
}
