package tours.aura.app

import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import androidx.lifecycle.LiveData
import java.io.File
import java.time.Duration
import java.net.Socket
import java.net.URL
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import tours.aura.app.database.AppDatabase
import tours.aura.app.manager.AuraDownloadManager
import tours.aura.app.manager.AuraPlayerAnalytics
import tours.aura.app.manager.ContentManager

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

    /**
     * Drops the app's singletons that hold a context or the database, so that each test starts
     * with an empty database, as a new install does.
     */
    fun resetDatabase() {
        for (type in listOf(AppDatabase::class.java, AuraDownloadManager::class.java, AuraPlayerAnalytics::class.java, ContentManager::class.java)) {
            val field = type.declaredFields.first { it.name.equals("instance", true) }
            field.isAccessible = true
            (field.get(null) as? AppDatabase)?.close()
            field.set(null, null)
        }
    }

    /** The controller of the MainActivity that startMain started last, to turn its screen. */
    lateinit var main: ActivityController<MainActivity>

    /** Starts the app from its launcher and returns MainActivity once it is resumed. */
    fun startMain(): MainActivity {
        createProviders()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        return main.get()
    }

    fun nav(activity: MainActivity) = activity.findNavController(R.id.nav_host_fragment)

    /** The fragment shown by the navigation host. */
    fun screen(activity: MainActivity): Fragment? = activity.supportFragmentManager.currentNavigationFragment

    /** Opens [destination] as the app does, then waits until [list] has at least [count] rows and lays them out. */
    fun open(activity: MainActivity, destination: Int, args: Bundle, list: Int, count: Int): RecyclerView {
        activity.navigateToFragment(destination, args)
        idleUntil { (activity.findViewById<RecyclerView>(list)?.adapter?.itemCount ?: 0) >= count }
        return rows(activity.findViewById(list))
    }

    /** Lays [list] out and returns it, its rows bound. */
    fun rows(list: RecyclerView): RecyclerView {
        layout(list)
        return list
    }

    fun text(row: View, id: Int): String = row.findViewById<TextView>(id).text.toString()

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
