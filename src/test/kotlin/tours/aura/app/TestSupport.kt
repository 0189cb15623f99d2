package tours.aura.app

import android.os.Looper
import android.view.View
import androidx.lifecycle.LiveData
import java.io.File
import java.time.Duration
import java.net.Socket
import java.net.URL
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tours.aura.app.database.AppDatabase

/**
 * Starts the stub backend (stubs/backend/server.py) when nothing answers on its port yet, and runs
 * the paused main looper while the app's network and database work finishes.
 */
object TestSupport {
    val stub: String = System.getProperty("aura.web.url", "http://127.0.0.1:8765")
    private val port = URL(stub).port

    @Synchronized
    fun startStub() {
        if (answers()) return
        val process = ProcessBuilder("python3", File("stubs/backend/server.py").absolutePath, port.toString())
            .redirectErrorStream(true).redirectOutput(File("target/stub.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val end = System.currentTimeMillis() + 10_000
        while (!answers() && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    private fun answers() = try {
        Socket("127.0.0.1", port).close(); true
    } catch (e: Exception) {
        false
    }

    fun get(path: String): String = URL(stub + path).readText()

    /** Android's part at an app start that Robolectric leaves out: creating the manifest's providers. */
    fun createProviders() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "tours.aura.app.com.squareup.picasso")
    }

    /** Drops the app's database singleton, so that each test starts with an empty database. */
    fun resetDatabase() {
        val field = AppDatabase::class.java.getDeclaredField("instance")
        field.isAccessible = true
        (field.get(null) as? AppDatabase)?.close()
        field.set(null, null)
    }

    /** Every value [data] emits while the main looper runs until [done] holds. */
    fun <T> collect(data: LiveData<T>, done: (List<T>) -> Boolean): List<T> {
        val values = mutableListOf<T>()
        data.observeForever { values.add(it) }
        idleUntil { done(values) }
        return values
    }

    /** Lays [view] out on a 1080 px wide screen, so that a list binds its rows. */
    fun layout(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, 1080, view.measuredHeight)
    }

    /** Runs the main looper for a second, so that posted work and short delays have run. */
    fun settle() = idleUntil(1) { false }

    /** Runs the main looper, its clock going on as it does, until [done] holds, for at most [seconds]. */
    fun idleUntil(seconds: Int = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }
}
