/*
 * Robolectric UI tests for MainActivity's start-up screens. Before each test, TestSupport starts
 * its backend, empties the database and creates providers. Each test then builds a fully resumed
 * activity and reads views from the home list, the drawer or the message overlay. The museums
 * helper waits until the home list holds three items and lays it out, so later getChildAt calls
 * return real rows. Tests that click a row call TestSupport.settle before checking dialogs or
 * navigation, and the last test starts the activity twice to check that the second start shows
 * what the first one stored.
 */
package tours.aura.app.ui

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import tours.aura.app.MainActivity
import tours.aura.app.R
import tours.aura.app.TestSupport
import tours.aura.app.database.AppDatabase
import tours.aura.app.manager.AppLocalisation

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Runs before every test, so each test begins with an empty database and the same backend and
     * providers.
     */
    @Before
    fun setUp() {
        TestSupport.startStub()
        TestSupport.resetDatabase()
        TestSupport.createProviders()
    }

    /**
     * setup() drives the activity through create, start and resume, so its views and the nav host
     * exist when get() returns it.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Returns the home list only once its adapter reports exactly three items; any other count
     * keeps idleUntil polling.
     */
    private fun museums(activity: MainActivity): RecyclerView {
        val list = activity.findViewById<RecyclerView>(R.id.home_recycleView)
        TestSupport.idleUntil { (list.adapter?.itemCount ?: 0) == 3 }
        // Forces a layout pass, because a RecyclerView creates its child rows only during layout
        // and getChildAt would otherwise return null.
        TestSupport.layout(list)
        return list
    }

    /**
     * Returns each id's text in the order the ids are given, so assertions compare against an
     * ordered list.
     */
    private fun texts(row: View, vararg ids: Int) = ids.map { row.findViewById<TextView>(it).text.toString() }

    @Test
    fun appStartsOnDiscoverWithTheMuseums() {
        val activity = start()
        val list = museums(activity)
        assertEquals(R.id.nav_home, activity.findNavController(R.id.nav_host_fragment).currentDestination?.id)
        // The first row shows title, spotlight label and a subtitle that joins the object and tour
        // counts with a middle dot.
        assertEquals(listOf("City Art Museum", "Spotlight", "3 objects · 2 tours"),
            texts(list.getChildAt(0), R.id.itemTitleView, R.id.itemSpotlightView, R.id.itemSubtitleView))
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.itemSpotlightView).visibility)
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.beaconIndicator).visibility)
        // The second museum gets "Coming soon" as its subtitle, and its spotlight label is hidden.
        assertEquals(listOf("Harbour Maritime Museum", "Coming soon"), texts(list.getChildAt(1), R.id.itemTitleView, R.id.itemSubtitleView))
        assertEquals(View.GONE, list.getChildAt(1).findViewById<View>(R.id.itemSpotlightView).visibility)
        assertEquals("Try \"Sunflowers\"", activity.findViewById<Button>(R.id.searchAuraButton).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingLayout).visibility)
    }

    @Test
    fun menuButtonOpensTheDrawerWithItsEntries() {
        val activity = start()
        activity.findViewById<View>(R.id.menu_button).performClick()
        // The drawer opens from the END edge, and the click's effect is posted, so the test waits
        // for it before reading the menu.
        TestSupport.idleUntil { activity.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.END) }
        val menu = activity.findViewById<RecyclerView>(R.id.menuRecyclerView)
        TestSupport.layout(menu)
        val entries = (0 until menu.childCount).map { menu.getChildAt(it).findViewById<TextView>(R.id.menuItemTextView) }
        assertEquals(listOf("Home", "Downloads", "History", "Help", "Legal"), entries.map { it.text.toString() })
        val grey = activity.getColor(R.color.disabledTextColor)
        // Only Downloads and History, at positions 1 and 2, are drawn in the disabled grey; the
        // other three entries are not.
        assertEquals(listOf(false, true, true, false, false), entries.map { it.currentTextColor == grey })
        assertEquals("Sign in", activity.findViewById<TextView>(R.id.signInTextView).text.toString())
    }

    @Test
    fun messageAndLoadingOverlaysShowAndHide() {
        val activity = start()
        val message = activity.findViewById<View>(R.id.messageLayout)
        val optional = activity.findViewById<Button>(R.id.messageOptionalButton)
        // With code 0, the title reads "Warning" whatever title is passed, and the optional button
        // is hidden.
        activity.showError(0, "ignored", "Broken")
        assertEquals("Warning", activity.findViewById<TextView>(R.id.messageTitleTextView).text.toString())
        assertEquals(View.GONE, optional.visibility)
        var done = false
        // With code 2, the given title and text are shown, the main button reads "Create an
        // Account", and the optional button offers "Back".
        activity.showError(2, "Soon", "Sign up", { done = true }, null)
        assertEquals(listOf("Soon", "Sign up", "Create an Account", "Back"),
            texts(message, R.id.messageTitleTextView, R.id.messageTextView, R.id.messageButton, R.id.messageOptionalButton))
        // Clicking the main button runs the passed callback and then hides the overlay; both are
        // checked below.
        activity.findViewById<View>(R.id.messageButton).performClick()
        assertTrue(done)
        assertEquals(View.GONE, message.visibility)
        // With code 1, the main button reads "Back" and the optional button stays hidden.
        activity.showError(1, "Closed", "Later")
        assertEquals(listOf("Closed", "Back"), texts(message, R.id.messageTitleTextView, R.id.messageButton))
        assertEquals(View.GONE, optional.visibility)
        activity.hideError()
        assertEquals(View.GONE, message.visibility)
        activity.showLoading(true)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadingLayout).visibility)
    }

    @Test
    fun offDisplayMuseumShowsTheComingSoonNotice() {
        val activity = start()
        // The second row is the off-display museum; clicking it shows the code 2 style notice
        // instead of opening a guide.
        museums(activity).getChildAt(1).performClick()
        TestSupport.settle()
        val message = activity.findViewById<View>(R.id.messageLayout)
        assertEquals(View.VISIBLE, message.visibility)
        assertEquals(listOf("Coming soon", "Create an Account"), texts(message, R.id.messageTitleTextView, R.id.messageButton))
        assertEquals(View.VISIBLE, message.findViewById<View>(R.id.messageOptionalButton).visibility)
        // The notice does not navigate, so the home screen stays current.
        assertEquals(R.id.nav_home, activity.findNavController(R.id.nav_host_fragment).currentDestination?.id)
    }

    @Test
    fun museumWithTwoLanguagesAsksForOneAndOpensItsGuide() {
        val activity = start()
        // The first museum has two languages, so clicking it opens a choice dialog before any
        // navigation.
        museums(activity).getChildAt(0).performClick()
        TestSupport.settle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(2, dialog.listView.adapter.count)
        assertEquals("Français", dialog.listView.adapter.getItem(1))
        // Picks position 1, the French entry; the view argument may be null because only the
        // position and id are used.
        dialog.listView.performItemClick(null, 1, 1)
        val nav = activity.findNavController(R.id.nav_host_fragment)
        TestSupport.idleUntil { nav.currentDestination?.id == R.id.nav_guide }
        // The guide screen receives the chosen language's guide id, 11 here, and the app language
        // switches to "fr".
        assertEquals(11, nav.getBackStackEntry(R.id.nav_guide).arguments?.getInt("guideId"))
        assertEquals("fr", AppLocalisation.resources.currentLanguage)
    }

    @Test
    fun storedMuseumsShowWhenTheBackendIsGone() {
        val first = start()
        museums(first)
        val dao = AppDatabase.getInstance(first).discoverDao
        // Waits until the first start has written the three discover items to the database, so the
        // second start has stored data to fall back on.
        TestSupport.idleUntil { runBlocking { dao.getDiscover().firstOrNull()?.items?.size == 3 } }
        // Keeps the current guide URL so that the finally block can put it back for later tests.
        val url = System.getProperty("aura.guide.url")
        // Points the guide URL at an address where no backend answers, so the second activity can
        // only show what the database holds.
        System.setProperty("aura.guide.url", "http://127.0.0.1:9/v3/")
        try {
            // A fresh activity is built here; its list still fills to three items from the stored
            // discover data.
            val list = museums(start())
            assertEquals(3, list.adapter!!.itemCount)
            assertEquals("Railway Museum", list.getChildAt(2).findViewById<TextView>(R.id.itemTitleView).text.toString())
            // The stored rows keep their subtitles, not just their titles.
            assertFalse(list.getChildAt(0).findViewById<TextView>(R.id.itemSubtitleView).text.isEmpty())
        } finally {
            System.setProperty("aura.guide.url", url)
        }
    }
}
