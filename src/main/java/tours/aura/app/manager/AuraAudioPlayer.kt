/*
 * Wraps one ExoPlayer instance for audio playback and turns its listener events into optional
 * callback properties that a caller assigns. Loading uses a local file from AssetManager when one
 * exists for the given string, and otherwise streams the string as a URI; either path then
 * prepares the player. play starts a Timer that posts the current position to the main thread once
 * a second, and pause and stop cancel it. stop also releases the player.
 */
package tours.aura.app.manager

import android.content.Context
import android.net.Uri
import android.os.Handler
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.util.EventLogger
import java.util.Timer
import java.util.TimerTask

class AuraAudioPlayer(val context: Context) {
    var trackSelector = DefaultTrackSelector(context)
    var player: SimpleExoPlayer = SimpleExoPlayer.Builder(context).build()

    var timer: Timer? = null
    var mainHandler = Handler(context.mainLooper)

    /**
     * Every callback is nullable, and each is invoked with a safe call, so events are dropped
     * until the caller assigns one.
     */
    var playerReady : ((Long, Long) -> Unit?)? = null
    var playerLoading : (() -> Unit?)? = null
    var playerFinished : (() -> Unit?)? = null
    var playerIdle : (() -> Unit?)? = null
    var playerError : ((String?) -> Unit?)? = null
    var playerPlaying : ((Boolean) -> Unit?)? = null
    var playerPositionChanged : ((Long, Boolean) -> Unit?)? = null

    val isPlaying: Boolean
        get() = player.isPlaying

    init {
        player.addAnalyticsListener(EventLogger(trackSelector))
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                super.onPlaybackStateChanged(playbackState)

                when(playbackState) {
                    // Position and duration are read at the moment the state turns ready, and each
                    // later ready transition reports them again.
                    Player.STATE_READY -> playerReady?.invoke(player.currentPosition, player.duration)
                    Player.STATE_BUFFERING -> playerLoading?.invoke()
                    Player.STATE_ENDED -> playerFinished?.invoke()
                    Player.STATE_IDLE -> playerIdle?.invoke()
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                super.onIsPlayingChanged(isPlaying)

                if(isPlaying) {
                    playerPlaying?.invoke(true)
                } else {
                    playerPlaying?.invoke(false)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                super.onPlayerError(error)
                playerError?.invoke(error.message)
            }
        })
    }

    fun loadRemote(url: String) {
        val mediaItem = MediaItem.fromUri(Uri.parse(url))
        player.setMediaItem(mediaItem)
        player.prepare()
    }

    fun loadLocal(url: String) {
        // If AssetManager has no instance or getAudioPath returns null, nothing is loaded and no
        // callback fires.
        val audioFile = AssetManager.instance?.getAudioPath(url)

        audioFile?.let {
            val mediaItem = MediaItem.fromUri(Uri.parse(it.absolutePath))
            player.setMediaItem(mediaItem)
            player.prepare()
        }
    }

    fun loadAudio(url: String) {
        // offlineAudioExists creates the AssetManager when it is missing, so loadLocal normally
        // finds an instance on this path.
        if (offlineAudioExists(url)) {
            loadLocal(url)
        } else {
            loadRemote(url)
        }
    }

    fun offlineAudioExists(url: String): Boolean {
        // The singleton is created here so audioExists can be asked, and a null answer after that
        // counts as no offline copy.
        if (AssetManager.instance == null) {
            AssetManager.createAssetManager(context)
        }

        val exists = AssetManager.instance?.audioExists(url)
        return exists ?: false
    }

    fun play() {
        // Stopping first keeps repeated play calls from stacking several timers.
        stopTimer()
        startTimer()
        player.playWhenReady = true
    }

    fun pause() {
        stopTimer()
        player.playWhenReady = false
    }

    fun seekTo(position: Long) {
        player.seekTo(position)
    }

    fun seek(advance: Long) {
        // A negative advance rewinds: at 30000 ms with an advance of -15000, this seeks to 15000
        // ms.
        player.seekTo(player.contentPosition + advance)
    }

    // Reports the playback position on the main thread once a second
    private fun startTimer() {
        timer = Timer()
        val timerTask = object : TimerTask() {
            override fun run() {
                // TimerTask runs on a background thread, so the position read and the callback are
                // posted to the main looper.
                mainHandler.post {
                    val pos = player.currentPosition
                    playerPositionChanged?.invoke(pos, isPlaying)
                }
            }
        }

        // The first report comes after 10 ms, then one every 1000 ms.
        timer?.schedule(timerTask, 10L, 1000L)
    }

    private fun stopTimer() {
        timer?.let {
            it.cancel()
            it.purge()
            timer = null
        }
    }

    fun stop() {
        stopTimer()
        // Listeners are told playback stopped before the player is released.
        playerPlaying?.invoke(false)
        player.playWhenReady = false
        player.release()
    }
}
