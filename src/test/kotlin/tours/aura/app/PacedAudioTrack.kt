package tours.aura.app

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The device's part in playing audio: Robolectric's AudioTrack counts every written frame as
 * played at once; a device plays them in time. The head position follows the clock while playing.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    lateinit var track: AudioTrack
    private var playedMs = 0L
    private var since: Long? = null

    private fun elapsed() = playedMs + (since?.let { SystemClock.uptimeMillis() - it } ?: 0L)

    @Implementation
    override fun play() {
        super.play()
        since = SystemClock.uptimeMillis()
    }

    @Implementation
    fun pause() {
        playedMs = elapsed()
        since = null
    }

    @Implementation
    override fun flush() {
        super.flush()
        playedMs = 0
        since = since?.let { SystemClock.uptimeMillis() }
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int =
        minOf(super.getPlaybackHeadPosition().toLong(), elapsed() * track.sampleRate / 1000).toInt()
}
