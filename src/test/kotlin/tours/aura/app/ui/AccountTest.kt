/*
 * Drives MainActivity and ProfileActivity under Robolectric through the account screens:
 * downloads, history, profile sign-in and sign-out, legal and help, the report page and analytics.
 * In setUp, each test starts the stub backend, empties the database and launches a fresh
 * MainActivity. It then clicks views or posts messages to a web page's "Aura" JavaScript bridge,
 * and waits with TestSupport.settle or idleUntil before asserting. Private helpers find drawer
 * rows by title, read which rows are greyed, collect a list's laid-out rows and pass a link to a
 * WebView's client. Before each bridge message, the profile and report tests set which page the
 * WebView last reported through onPageStarted, because the shown assertions only take effect on
 * the expected host.
 */
package tours.aura.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tours.aura.app.MainActivity
import tours.aura.app.ProfileActivity
import tours.aura.app.R
import tours.aura.app.TestSupport
import tours.aura.app.TestSupport.text
import tours.aura.app.data.ContentListItem
import tours.aura.app.data.DownloadItem
import tours.aura.app.database.AppDatabase
import tours.aura.app.manager.Asset
import tours.aura.app.manager.HistoryManager
import tours.aura.app.manager.UserManager
import tours.aura.app.ui.profile.ProfileAction
import tours.aura.app.ui.profile.ProfileWebFragment

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Set anew in setUp for each test, so no view state carries over from one test to the next.
     */
    private lateinit var activity: MainActivity
    /**
     * A getter, not a stored value, so every use reads the navigation controller of the activity
     * that is current at that moment.
     */
    private val nav get() = TestSupport.nav(activity)
    /**
     * Login payload reused by several bridge messages: an id, first and last name, a null picture
     * and the token that later assertions expect to find stored and sent as the "AccessToken"
     * header.
     */
    private val user = """{"user":{"id":7,"name":"Anna","lastName":"Berg","profilePicture":null,"token":"token-7"}}"""

    @Before
    fun setUp() {
        // The stub starts before the activity so that its first requests have a backend to reach,
        // and the database is emptied so that rows left by earlier tests cannot appear in these
        // lists.
        TestSupport.startStub()
        TestSupport.resetDatabase()
        activity = TestSupport.startMain()
    }

    /**
     * Clicks the first drawer row whose text equals the title and then settles so the navigation
     * finishes. If no row matches, first throws NoSuchElementException.
     */
    private fun menu(title: String) {
        val menu = TestSupport.rows(activity.findViewById(R.id.menuRecyclerView))
        (0 until menu.childCount).map { menu.getChildAt(it) }.first { text(it, R.id.menuItemTextView) == title }.performClick()
        TestSupport.settle()
    }

    /**
     * Returns one boolean per drawer row that is laid out, true where the row's text colour equals
     * the disabled colour. With five rows, [false, true, true, false, false] means only the second
     * and third rows are greyed.
     */
    private fun greyed(): List<Boolean> {
        val menu = TestSupport.rows(activity.findViewById(R.id.menuRecyclerView))
        val grey = activity.getColor(R.color.disabledTextColor)
        return (0 until menu.childCount).map { menu.getChildAt(it).findViewById<TextView>(R.id.menuItemTextView).currentTextColor == grey }
    }

    /**
     * Waits until the list's adapter reports items, then returns the laid-out children. The wait's
     * result is ignored, so a list that never fills yields an empty list rather than a failure
     * here.
     */
    private fun rows(id: Int): List<View> {
        TestSupport.idleUntil { (activity.findViewById<RecyclerView>(id)?.adapter?.itemCount ?: 0) > 0 }
        val list = TestSupport.rows(activity.findViewById(id))
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Reads the object registered on the WebView under "Aura" and casts it to the profile
     * fragment's bridge type, which throws ClassCastException if another type is registered.
     */
    private fun bridge(web: WebView) = shadowOf(web).getJavascriptInterface("Aura") as ProfileWebFragment.WebAppInterface

    /** A link followed in [web], as the WebView hands it to its client. */
    private fun follow(web: WebView, url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        // Main frame, gesture and GET make the request look like a tap on a link in the top page.
        // The client's return value is true when the app loads the URL itself and false when the
        // WebView may load it.
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    @Test
    fun downloadsScreenListsStoredToursOpensAndDeletesThem() {
        // Writes a real asset file under the external files directory so the test can later check
        // that deleting the download removes it. The "audio" directory is created first because
        // writeText does not create parents.
        val file = File(activity.getExternalFilesDir(null), "audio/a.mp3").apply { parentFile!!.mkdirs(); writeText("a") }
        val dao = AppDatabase.getInstance(activity).downloadDao
        // Inserted synchronously before the screen opens, so the downloads list reads both rows on
        // its first load.
        runBlocking {
            dao.insert(DownloadItem("Highlights tour", 170, "Anna Berg", 2, "tours", 10, listOf(Asset("http://x/a", file, "a", 0, 0f))))
            // A second row of type "temp" with no assets. The next assertion lists only the
            // "tours" row, so rows of this type are not shown.
            dao.insert(DownloadItem("Scratch", 171, "Anna Berg", 2, "temp", 10, emptyList()))
        }
        menu("Downloads")
        assertEquals(R.id.nav_downloads, nav.currentDestination?.id)
        val downloads = rows(R.id.filterRecyclerView)
        assertEquals(listOf("Highlights tour"), downloads.map { text(it, R.id.downloadItemTitleView) })
        // Opening a download navigates to its tour, with the stored id 170 passed as the "tourId"
        // argument.
        downloads[0].performClick()
        TestSupport.settle()
        assertEquals(R.id.nav_tour, nav.currentDestination?.id)
        assertEquals(170, nav.currentBackStackEntry?.arguments?.getInt("tourId"))
        nav.popBackStack()
        // Rows are fetched again after popBackStack because the list's views were rebuilt. The
        // delete button acts on the first row.
        rows(R.id.filterRecyclerView)[0].findViewById<View>(R.id.deleteTourButton).performClick()
        // Deleting runs asynchronously, so the DAO is polled on Dispatchers.IO until the row is
        // gone. The asset file must be gone as well.
        assertTrue(TestSupport.idleUntil { runBlocking(Dispatchers.IO) { dao.getItem(170) } == null })
        assertFalse(file.exists())
    }

    @Test
    fun historyScreenOpensVisitedToursAndObjects() {
        // One tour visit and one track visit are recorded with different type strings, "tours" and
        // "object". The history screen opens the matching destination for each type.
        HistoryManager(activity).recordTourVisit(170, "Highlights tour", TestSupport.stub + "/media/img/tour-170.png", "tours", 10)
        HistoryManager(activity).recordTrackVisit(141, "Water Lilies", TestSupport.stub + "/media/img/object-141.png", "object", 10)
        menu("History")
        assertEquals(R.id.nav_history, nav.currentDestination?.id)
        // The history list fills asynchronously. containsAll checks both titles without depending
        // on their order.
        assertTrue(TestSupport.idleUntil {
            rows(R.id.history_recycleView).map { text(it, R.id.historyTitleView) }.containsAll(listOf("Highlights tour", "Water Lilies"))
        })
        val visits = rows(R.id.history_recycleView)
        visits.first { text(it, R.id.historyTitleView) == "Highlights tour" }.performClick()
        TestSupport.settle()
        assertEquals(R.id.nav_tour, nav.currentDestination?.id)
        nav.popBackStack()
        // Rows are fetched again after returning, because the earlier views belonged to the screen
        // before navigation.
        rows(R.id.history_recycleView).first { text(it, R.id.historyTitleView) == "Water Lilies" }.performClick()
        TestSupport.settle()
        assertEquals(R.id.nav_track, nav.currentDestination?.id)
        // The track destination receives a serializable ContentListItem built from the recorded id
        // and type, with 0 as its third field.
        assertEquals(ContentListItem(141, "object", 0), nav.currentBackStackEntry?.arguments?.getSerializable("TrackItem"))
    }

    @Test
    fun profileActivitySignsInAndOutAndTheDrawerFollows() {
        // The drawer's sign-in entry starts ProfileActivity through an intent instead of
        // navigating within MainActivity.
        activity.findViewById<View>(R.id.signInTextView).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, started.component?.className)
        // The activity is built from the captured intent, so it sees the same action and extras
        // that MainActivity sent.
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, started).setup().get()
        val web = profile.findViewById<WebView>(R.id.reportWebView)
        assertEquals(ProfileAction.Profile.url, shadowOf(web).lastLoadedUrl)
        // Comparing the key set requires exactly these two headers on the first load and no
        // others.
        assertEquals(setOf("Authorization", "Platform"), shadowOf(web).lastAdditionalHttpHeaders.keys)

        bridge(web).postMessage("login", user)
        TestSupport.settle()
        assertEquals("Anna Berg", text(activity.findViewById(R.id.nav_view), R.id.signInTextView))
        // Once signed in, all five drawer rows use the normal text colour.
        assertEquals(listOf(false, false, false, false, false), greyed())
        assertEquals("token-7", UserManager.getInstance(activity).token)
        assertFalse(web.settings.allowFileAccess)
        // An update that leaves out fields keeps the stored ones, the token among them.
        bridge(web).postMessage("update_user", """{"user":{"name":"Anne"}}""")
        // Settling lets the bridge's work on the main thread reach the drawer before the name is
        // read.
        TestSupport.settle()
        assertEquals("Anne Berg", text(activity.findViewById(R.id.nav_view), R.id.signInTextView))
        assertEquals("token-7", UserManager.getInstance(activity).token)
        // A page of another host gets no answer from the bridge.
        shadowOf(web).webViewClient.onPageStarted(web, "https://elsewhere.example/", null)
        // Posted while the current page is on another host, so the drawer name below stays
        // unchanged.
        bridge(web).postMessage("signout", "{}")
        TestSupport.settle()
        assertEquals("Anne Berg", text(activity.findViewById(R.id.nav_view), R.id.signInTextView))
        // The profile URL is reported as the current page again, so the bridge answers the
        // messages that follow.
        shadowOf(web).webViewClient.onPageStarted(web, ProfileAction.Profile.url, null)
        // A link on the profile host is loaded once, with the user's headers.
        assertTrue(follow(web, TestSupport.stub + "/members/edit"))
        assertEquals(TestSupport.stub + "/members/edit", shadowOf(web).lastLoadedUrl)
        // The header carries the token saved at login and kept by the partial update.
        assertEquals("token-7", shadowOf(web).lastAdditionalHttpHeaders["AccessToken"])

        // "backToSignin" loads the sign-in page with the same user headers, as the assertion on
        // "AccessToken" shows.
        bridge(web).postMessage("navigate", """{"type":"backToSignin"}""")
        TestSupport.settle()
        assertEquals(ProfileAction.SignIn.url, shadowOf(web).lastLoadedUrl)
        assertEquals("token-7", shadowOf(web).lastAdditionalHttpHeaders["AccessToken"])
        bridge(web).postMessage("navigate", """{"type":"backToProfile"}""")
        TestSupport.settle()
        assertEquals(ProfileAction.Profile.url, shadowOf(web).lastLoadedUrl)
        // Marking history as available makes "back" go back in the WebView. The shadow counts
        // exactly one goBack call.
        shadowOf(web).setCanGoBack(true)
        bridge(web).postMessage("navigate", """{"type":"back"}""")
        TestSupport.settle()
        assertEquals(1, shadowOf(web).goBackInvocations)

        // Now on the profile host, so sign-out is answered: the drawer shows "Sign in" and the
        // second and third rows turn grey.
        bridge(web).postMessage("signout", "{}")
        TestSupport.settle()
        assertEquals("Sign in", text(activity.findViewById(R.id.nav_view), R.id.signInTextView))
        assertEquals(listOf(false, true, true, false, false), greyed())
        // "close" finishes ProfileActivity rather than loading another page.
        bridge(web).postMessage("navigate", """{"type":"close"}""")
        TestSupport.settle()
        assertTrue(profile.isFinishing)
    }

    @Test
    fun legalLoadsTheLegalPageAndHelpOpensTheBrowser() {
        // Legal opens ProfileActivity with the action "legal". Building that activity from the
        // same intent shows that it loads the legal page.
        menu("Legal")
        val legal = shadowOf(activity).nextStartedActivity
        assertEquals("legal", legal.action)
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, legal).setup().get()
        assertEquals(ProfileAction.Legal.url, shadowOf(profile.findViewById<WebView>(R.id.reportWebView)).lastLoadedUrl)
        // Help starts an ACTION_VIEW intent for a fixed web address, which leaves the page to an
        // outside browser.
        menu("Help")
        val help = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, help.action)
        assertEquals("https://www.tourguide.example/help", help.dataString)
    }

    @Test
    fun profileInsideMainActivitySignsInUploadsAPictureAndShowsOffline() {
        // The profile screen here is a fragment inside MainActivity, opened with no arguments.
        activity.navigateToFragment(R.id.nav_profile, bundleOf())
        TestSupport.settle()
        val web = activity.findViewById<WebView>(R.id.reportWebView)
        // With the backend reachable, the offline notice is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.noInternetTextView).visibility)
        // Inside MainActivity, an "update_user" message with the full user payload fills the
        // drawer just as a login does.
        bridge(web).postMessage("update_user", user)
        TestSupport.settle()
        assertEquals("Anna Berg", text(activity.findViewById(R.id.nav_view), R.id.signInTextView))

        // The upload request starts a chooser for a result instead of uploading at once.
        bridge(web).postMessage("upload", """{"action":"upload-picture"}""")
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        // The host's part: the picked document and the chooser's result.
        val picked = Uri.parse("content://documents/picture.png")
        // Real image bytes are fetched from the stub so the copied file can be compared byte for
        // byte.
        val png = URL(TestSupport.stub + "/media/img/me.png").readBytes()
        // The stream must be registered before the result is delivered, because handling the
        // result opens the picked URI through the content resolver.
        shadowOf(activity.contentResolver).registerInputStream(picked, png.inputStream())
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The picked bytes are stored unchanged as profile.jpg in the external files directory,
        // whatever the source name was.
        assertTrue(File(activity.getExternalFilesDir(null), "profile.jpg").readBytes().contentEquals(png))
        val picture = activity.findViewById<ImageView>(R.id.profileImageView)
        // The picture loads asynchronously and appears as a RoundedBitmapDrawable once it is done.
        assertTrue(TestSupport.idleUntil { picture.drawable is RoundedBitmapDrawable })

        // Pointing the backend host at a name under .invalid, which never resolves, makes a newly
        // started MainActivity find no connection.
        System.setProperty("aura.backend.host", "offline.invalid")
        try {
            val offline = TestSupport.startMain()
            TestSupport.settle()
            offline.navigateToFragment(R.id.nav_profile, bundleOf())
            TestSupport.settle()
            assertEquals(View.VISIBLE, offline.findViewById<View>(R.id.noInternetTextView).visibility)
            assertEquals("Your phone is offline.", text(offline.findViewById(R.id.mainContent), R.id.noInternetTextView))
        } finally {
            // Runs even if an assertion fails, so later tests in the same JVM do not inherit the
            // unreachable host.
            System.setProperty("aura.backend.host", "localhost")
        }
    }

    @Test
    fun reportPageLoadsForTheContentWithTheUserHeaders() {
        // Set straight on the manager without a login. The report page must still send this value
        // as "AccessToken".
        UserManager.getInstance(activity).userAuthToken = "token-9"
        // The report URL is built from these arguments. A type of "tour", contentId 170 and the
        // name with its space form-encoded as "+" give
        // "type=tour&content=170&name=Highlights+tour".
        activity.navigateToFragment(R.id.nav_report, bundleOf("type" to "tour", "contentId" to 170, "contentName" to "Highlights tour"))
        TestSupport.settle()
        val web = shadowOf(activity.findViewById<WebView>(R.id.reportWebView))
        assertEquals(TestSupport.stub + "/reports/selectissue?type=tour&content=170&name=Highlights+tour", web.lastLoadedUrl)
        assertEquals("token-9", web.lastAdditionalHttpHeaders["AccessToken"])
        assertEquals("android", web.lastAdditionalHttpHeaders["Platform"])
        assertFalse(activity.findViewById<WebView>(R.id.reportWebView).settings.allowFileAccess)
        // Links on the app's host are loaded once, with the user's headers; other hosts get none.
        assertTrue(follow(activity.findViewById(R.id.reportWebView), TestSupport.stub + "/reports/sent"))
        assertEquals(TestSupport.stub + "/reports/sent", web.lastLoadedUrl)
        assertEquals("token-9", web.lastAdditionalHttpHeaders["AccessToken"])
        // A link to another host returns false, which leaves loading to the WebView. No loadUrl
        // happens, so the last loaded URL stays the same.
        assertFalse(follow(activity.findViewById(R.id.reportWebView), "https://elsewhere.example/page"))
        assertEquals(TestSupport.stub + "/reports/sent", web.lastLoadedUrl)
        // Reporting a foreign page makes the next login message have no effect, and the drawer
        // keeps "Sign in".
        web.webViewClient.onPageStarted(activity.findViewById(R.id.reportWebView), "https://elsewhere.example/page", null)
        (web.getJavascriptInterface("Aura") as tours.aura.app.ui.report.ReportWebFragment.WebAppInterface).postMessage("login", user)
        TestSupport.settle()
        assertEquals("Sign in", text(activity.findViewById(R.id.nav_view), R.id.signInTextView))
        // Reporting the app's own last loaded URL as the current page lets the same login message
        // through.
        web.webViewClient.onPageStarted(activity.findViewById(R.id.reportWebView), web.lastLoadedUrl, null)
        (web.getJavascriptInterface("Aura") as tours.aura.app.ui.report.ReportWebFragment.WebAppInterface).postMessage("login", user)
        TestSupport.settle()
        assertEquals("Anna Berg", text(activity.findViewById(R.id.nav_view), R.id.signInTextView))
    }

    @Test
    fun screensAndEventsReachAnalytics() {
        // Recorded events are cleared first so that only this test's events are checked. Screens
        // are checked by containsAll, so entries from earlier steps do no harm.
        val firebase = FirebaseAnalytics.instance
        firebase.events.clear()
        // Opens the guide and waits for its four rows. The map file must exist before the floor
        // plan is opened below.
        TestSupport.open(activity, R.id.nav_guide, bundleOf("guideId" to 10, "guideName" to "City Art Museum"), R.id.guide_recycleView, 4)
        assertTrue(TestSupport.idleUntil { File(activity.getExternalFilesDir(null), "map/10/index.html").exists() })
        activity.navigateToFragment(R.id.nav_track, bundleOf("TrackItem" to ContentListItem(141, "object", 0), "guideId" to 10))
        TestSupport.settle()
        activity.navigateToFragment(R.id.nav_search, bundleOf("guideId" to 10))
        TestSupport.settle()
        (TestSupport.screen(activity) as tours.aura.app.ui.search.SearchFragment).search(null, "lilies")
        activity.navigateToFragment(R.id.nav_floor_plan, bundleOf("guideId" to 10, "guideName" to "City Art Museum"))
        TestSupport.settle()
        activity.navigateToFragment(R.id.nav_keypad, bundleOf("guideId" to 10))
        TestSupport.settle()
        (TestSupport.screen(activity) as tours.aura.app.ui.keypad.KeypadFragment).search("101")

        assertTrue(firebase.screens.map { it.first }.containsAll(listOf("Discover", "Guide", "Player", "Search", "Floor Plan", "Keypad")))
        // Turns each event's Bundle into a string map. getString returns null for values that are
        // not strings, so ids only match "10" or "141" if they were logged as strings. The !!
        // fails on an event with no parameters.
        val events = firebase.events.map { (name, params) -> name to params!!.keySet().associateWith { params.getString(it) } }
        assertTrue(events.contains("view_item" to mapOf("item_id" to "10", "item_name" to "City Art Museum", "content_type" to "guide")))
        assertTrue(events.contains("view_item" to mapOf("item_id" to "141", "item_name" to "Water Lilies", "content_type" to "object")))
        assertTrue(events.contains("search" to mapOf("search_term" to "lilies")))
        assertTrue(events.contains("keypad_search" to mapOf("guide_id" to "10", "key_code" to "101")))
        assertTrue(events.contains("view_map" to mapOf("guide_id" to "10", "guide_name" to "City Art Museum")))
    }
}
