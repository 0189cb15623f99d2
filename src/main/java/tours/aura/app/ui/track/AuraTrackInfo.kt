package tours.aura.app.ui.track

/**
 * The player state the track screen shows: position and duration in milliseconds.
 */
class AuraTrackInfo(var position: Long, var duration: Long, var isPlaying: Boolean) {
    var lockedProgress = false

    val positionText: String
        get() = format(position)

    val durationText: String
        get() = format(duration)

    private fun format(millis: Long): String {
        val seconds = millis.coerceAtLeast(0) / 1000
        return String.format("%02d:%02d", seconds / 60, seconds % 60)
    }
}
