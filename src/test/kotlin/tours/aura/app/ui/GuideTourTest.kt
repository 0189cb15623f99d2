/*
 * Exercises, under Robolectric, the guide and tour screens of MainActivity: sections and "see all"
 * lists, storing a guide and fetching its map and keywords, beacon info, tour details and history,
 * downloading and cancelling a tour, and the "more" dialogs. setUp starts the stub backend,
 * empties the database and launches MainActivity. The guide and tour helpers open a destination
 * and wait for a fixed number of rows. Downloads are finished by hand: completeDownload writes the
 * file for a queued DownloadManager request, marks the request successful and sends the completion
 * broadcast, while item and dialog read the stored download row and the progress dialog fragment.
 */
package tours.aura.app.ui

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tours.aura.app.MainActivity
import tours.aura.app.R
import tours.aura.app.TestSupport
import tours.aura.app.TestSupport.text
import tours.aura.app.data.ContentListItem
import tours.aura.app.database.AppDatabase
import tours.aura.app.manager.AuraDownloadManager
import tours.aura.app.manager.ContentManager
import tours.aura.app.ui.tour.DownloadProgressDialogFragment

@RunWith(RobolectricTestRunner::class)
class GuideTourTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        TestSupport.startStub()
        TestSupport.resetDatabase()
        activity = TestSupport.startMain()
    }

    /**
     * Opens a guide with a given id, without beacons unless asked, and waits for four rows: a
     * header and three sections.
     */
    private fun guide(id: Int, beacon: Boolean = false) = TestSupport.open(activity, R.id.nav_guide,
        bundleOf("guideId" to id, "guideName" to "Guide", "guideImage" to TestSupport.stub + "/media/img/museum-1.png", "hasBeacon" to beacon), R.id.guide_recycleView, 4)

    /**
     * Opens tour 170 of guide 10 and waits for seven rows: the header, the description, four
     * tracks and the info row.
     */
    private fun tour(): androidx.recyclerview.widget.RecyclerView = TestSupport.open(activity, R.id.nav_tour,
        bundleOf("tourId" to 170, "tourName" to "Highlights tour", "guideId" to 10, "type" to "tours"), R.id.tourRecyclerView, 7)

    /**
     * Settles so that the dialog is showing, then clicks the item at the given position in the
     * most recent AlertDialog, and settles again so the chosen action runs.
     */
    private fun chooseInDialog(index: Int) {
        TestSupport.settle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, index, index.toLong())
        TestSupport.settle()
    }

    @Test
    fun guideShowsItsSectionsStoresItselfAndFetchesItsMap() {
        val list = guide(10)
        val header = list.getChildAt(0)
        assertEquals("City Art Museum", text(header, R.id.guideTitleView))
        assertEquals(View.VISIBLE, header.findViewById<View>(R.id.floorPlanButton).visibility)
        val sections = (1..3).map { list.getChildAt(it) }
        assertEquals(listOf("Must-see", "Tours", "Themes"), sections.map { text(it, R.id.guideSectionTitleView) })
        // Each "see all" button shows its section's item count in brackets.
        assertEquals(listOf("See all (3)", "See all (1)", "See all (1)"), sections.map { text(it, R.id.guideSectionSeeAllButton) })
        val objects = TestSupport.rows(sections[0].findViewById(R.id.guideSectionRecyclerView))
        assertEquals(listOf("Sunflowers", "Water Lilies", "Bronze Dancer"),
            (0 until objects.childCount).map { text(objects.getChildAt(it), R.id.guideItemTitleView) })

        val map = File(activity.getExternalFilesDir(null), "map/10/index.html")
        assertTrue(TestSupport.idleUntil { map.exists() })
        // The stored map page must contain this call, which shows that it was fetched from the
        // stub and written unchanged.
        assertTrue(map.readText().contains("goToAuraID(140"))
        // Search keywords for the guide are stored asynchronously, so the test polls until they
        // include "painting".
        assertTrue(TestSupport.idleUntil { ContentManager.getInstance(activity).searchKeyword(10).contains("painting") })
        // single throws unless exactly one stored guide has id 10, which also rules out duplicate
        // rows.
        assertEquals("City Art Museum", runBlocking { AppDatabase.getInstance(activity).guideDao.getGuide().single { it.guide.id == 10 }.guide.name })
        assertTrue(FirebaseAnalytics.instance.events.any { it.first == "view_item" && it.second?.getString("item_id") == "10" })
        // Polls the stub's /v1/log endpoint until some logged entry is a "guide" event whose
        // content id is 10.
        assertTrue(TestSupport.idleUntil {
            val log = JSONArray(TestSupport.get("/v1/log"))
            (0 until log.length()).any { log.getJSONObject(it).run { getString("eventType") == "guide" && getJSONObject("content").getInt("id") == 10 } }
        })
    }

    @Test
    fun guideWithoutFloorPlanHidesTheButtonAndBeaconsOpenTheInfoOnce() {
        // Guide 30 has no floor plan, so its header hides the button.
        val list = guide(30)
        assertEquals(View.GONE, list.getChildAt(0).findViewById<View>(R.id.floorPlanButton).visibility)
        val nav = TestSupport.nav(activity)
        // Opening a guide with beacons goes on to the beacon info screen. Its done button returns
        // to the guide.
        activity.navigateToFragment(R.id.nav_guide, bundleOf("guideId" to 10, "guideName" to "Guide",
            "guideImage" to TestSupport.stub + "/media/img/museum-1.png", "hasBeacon" to true))
        assertTrue(TestSupport.idleUntil { nav.currentDestination?.id == R.id.beaconInfoFragment })
        activity.findViewById<View>(R.id.beaconDoneButton).performClick()
        TestSupport.settle()
        assertEquals(R.id.nav_guide, nav.currentDestination?.id)
    }

    @Test
    fun seeAllOpensTheObjectsOrTheSectionsTours() {
        val nav = TestSupport.nav(activity)
        // The first section's "see all" opens the objects grid for section 180.
        guide(10).getChildAt(1).findViewById<View>(R.id.guideSectionSeeAllButton).performClick()
        TestSupport.settle()
        assertEquals(R.id.nav_objects, nav.currentDestination?.id)
        assertEquals(180, nav.currentBackStackEntry?.arguments?.getInt("sectionId"))
        nav.popBackStack()
        TestSupport.settle()
        // After returning, the fourth row's "see all" opens a tour list. The rows are fetched
        // again because the views were rebuilt.
        TestSupport.rows(activity.findViewById(R.id.guide_recycleView)).getChildAt(3).findViewById<View>(R.id.guideSectionSeeAllButton).performClick()
        TestSupport.idleUntil { (activity.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.tourListRecyclerView)?.adapter?.itemCount ?: 0) > 0 }
        assertEquals(R.id.nav_tourlist, nav.currentDestination?.id)
        val tours = TestSupport.rows(activity.findViewById(R.id.tourListRecyclerView))
        assertEquals(listOf("Colour theme"), (0 until tours.childCount).map { text(tours.getChildAt(it), R.id.guideTourTitleview) })
        tours.getChildAt(0).performClick()
        TestSupport.settle()
        assertEquals(R.id.nav_tour, nav.currentDestination?.id)
        assertEquals(171, nav.currentBackStackEntry?.arguments?.getInt("tourId"))
    }

    @Test
    fun tourShowsItsTracksInOrderAndStartsTheFirst() {
        val list = tour()
        assertEquals("Highlights tour", text(list.getChildAt(0), R.id.tourTitleView))
        assertEquals("by Anna Berg", text(list.getChildAt(0), R.id.tourSubtitleView))
        assertEquals("The best of the museum in four stops.", text(list.getChildAt(1), R.id.tourDescTextView))
        // Rows 2 to 5 are the four tracks, numbered from 1 in tour order.
        val tracks = (2..5).map { list.getChildAt(it) }
        assertEquals(listOf("1", "2", "3", "4"), tracks.map { text(it, R.id.trackNoTextView) })
        assertEquals(listOf("Sunflowers", "The painter's life", "Hall of Paintings", "Impressionists"), tracks.map { text(it, R.id.trackTextView) })
        assertEquals(listOf("00:40", "00:03", "00:03", "00:02"), tracks.map { text(it, R.id.durationTextView) })
        assertEquals("Anna Berg", text(tracks[0], R.id.exhibitTellerTextView))
        // The third track has no exhibit, so its exhibit block is hidden.
        assertEquals(View.GONE, tracks[2].findViewById<View>(R.id.exhibitContainer).visibility)
        val info = list.getChildAt(6)
        // The total play time adds up the track lengths: 40 + 3 + 3 + 2 seconds gives "00:00:48".
        assertEquals(listOf("Anna Berg", "4 tracks", "00:00:48", "English"),
            listOf(R.id.publisherTextview, R.id.lengthTextview, R.id.playtimeTextview, R.id.languageTextview).map { text(info, it) })
        val history = runBlocking { AppDatabase.getInstance(activity).historyDao }
        var visits: List<tours.aura.app.data.History>? = null
        // observeForever needs no lifecycle owner. The visit is recorded asynchronously and shows
        // up on a later emission.
        history.getHistory().observeForever { visits = it }
        assertTrue(TestSupport.idleUntil { visits?.any { it.id == 170 && it.type == "tours" } == true })

        // Starting the tour opens its first track, object 140.
        list.getChildAt(1).findViewById<View>(R.id.startTourButton).performClick()
        TestSupport.settle()
        val nav = TestSupport.nav(activity)
        assertEquals(R.id.nav_track, nav.currentDestination?.id)
        assertEquals(ContentListItem(140, "object", 0), nav.currentBackStackEntry?.arguments?.getSerializable("TrackItem"))
    }

    /** Android's part of a download: the file arrives, the request succeeds, the broadcast goes out. */
    private fun completeDownload(id: Long) {
        // The app's request is looked up on the shadow DownloadManager by the id it was given.
        val request = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).getRequest(id)
        val shadow = shadowOf(request)
        // The asset's bytes are fetched from the request's source URL and written to its
        // destination, creating missing folders first.
        File(shadow.destination.path!!).apply { parentFile?.mkdirs() }.writeBytes(URL(shadow.uri.toString()).readBytes())
        shadow.status = DownloadManager.STATUS_SUCCESSFUL
        // The broadcast carries the request id so the app's receiver can tell which asset
        // finished. Settling lets the receiver run.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        TestSupport.settle()
    }

    /**
     * The download row for tour 170, read on Dispatchers.IO. It is null when no row exists.
     */
    private fun item() = runBlocking(Dispatchers.IO) { AppDatabase.getInstance(activity).downloadDao.getItem(170) }

    /**
     * Found by the "downloads" tag. The safe cast gives null once the dialog fragment has been
     * removed.
     */
    private fun dialog() = TestSupport.screen(activity)!!.parentFragmentManager.findFragmentByTag("downloads") as? DownloadProgressDialogFragment

    @Test
    fun downloadingATourQueuesItsAssetsAndAfterwardsOffersDelete() {
        val list = tour()
        list.getChildAt(6).findViewById<Button>(R.id.downloadButton).performClick()
        TestSupport.settle()
        // The pictures shown in the list are on disk already; the other assets are queued.
        val assets = AuraDownloadManager.getInstance(activity).downloadList!!
        // Six assets are queued and six requests are made, and none of the files exists yet.
        assertEquals(6, assets.size)
        assertTrue(assets.none { it.file!!.exists() })
        assertEquals(6, shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).requestCount)
        // While assets are queued, the stored row's status is 1. It becomes 2 once all of them
        // have completed.
        assertTrue(TestSupport.idleUntil { item()?.status == 1 })
        assertTrue(dialog()!!.dialog!!.isShowing)

        completeDownload(assets[0].requestId)
        val message = dialog()!!.dialog!!.findViewById<TextView>(android.R.id.message).text.toString()
        assertEquals("5 assets left", message)
        // After one of six assets, 16 is what 100 / 6 gives with the fraction dropped.
        assertEquals(16, dialog()!!.progressBar.progress)
        assets.drop(1).forEach { completeDownload(it.requestId) }
        // The progress dialog is removed once the last asset completes.
        assertNull(dialog())
        assertTrue(TestSupport.idleUntil { item()?.status == 2 })
        val info = TestSupport.rows(list).getChildAt(6)
        assertEquals("Delete", text(info, R.id.downloadButton))

        // When the download is complete, the same button deletes it, removing the row and every
        // asset file, and its text goes back to "Download".
        info.findViewById<View>(R.id.downloadButton).performClick()
        assertTrue(TestSupport.idleUntil { item() == null && assets.none { it.file!!.exists() } })
        assertTrue(TestSupport.idleUntil { text(TestSupport.rows(list).getChildAt(6), R.id.downloadButton) == "Download" })
    }

    @Test
    fun cancellingADownloadRemovesItsRequestsFilesAndRow() {
        tour().getChildAt(6).findViewById<Button>(R.id.downloadButton).performClick()
        TestSupport.settle()
        val assets = AuraDownloadManager.getInstance(activity).downloadList!!
        completeDownload(assets[0].requestId)
        (dialog()!!.dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        TestSupport.settle()
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // Every queued request is withdrawn, and the asset that had already arrived is deleted
        // together with the row.
        assertTrue(assets.all { downloads.getRequest(it.requestId) == null })
        assertTrue(TestSupport.idleUntil { item() == null && !assets[0].file!!.exists() })
    }

    @Test
    fun turningTheScreenClosesTheMoreDialog() {
        tour().getChildAt(6).findViewById<View>(R.id.moreActionButton).performClick()
        TestSupport.settle()
        assertTrue(TestSupport.screen(activity)!!.parentFragmentManager.findFragmentByTag("more") != null)
        // Recreating the activity stands in for turning the screen. The "more" dialog must not be
        // restored afterwards.
        activity = TestSupport.main.recreate().get()
        TestSupport.settle()
        assertNull(TestSupport.screen(activity)!!.parentFragmentManager.findFragmentByTag("more"))
    }

    @Test
    fun moreMenusShareAndReport() {
        val nav = TestSupport.nav(activity)
        // In the guide's "more" menu, the second item opens the report screen with the type
        // "guide" and the guide's id.
        guide(10).getChildAt(0).findViewById<View>(R.id.moreButton).performClick()
        chooseInDialog(1)
        assertEquals(R.id.nav_report, nav.currentDestination?.id)
        assertEquals("guide", nav.currentBackStackEntry?.arguments?.getString("type"))
        assertEquals(10, nav.currentBackStackEntry?.arguments?.getInt("contentId"))

        tour().getChildAt(6).findViewById<View>(R.id.moreActionButton).performClick()
        // In the tour's "more" menu, the first item starts a chooser that wraps an ACTION_SEND
        // intent.
        chooseInDialog(0)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
        // The tour rows are fetched again, and the second item opens the report screen with the
        // tour's name as "contentName".
        TestSupport.rows(activity.findViewById(R.id.tourRecyclerView)).getChildAt(6).findViewById<View>(R.id.moreActionButton).performClick()
        chooseInDialog(1)
        assertEquals(R.id.nav_report, nav.currentDestination?.id)
        assertEquals("Highlights tour", nav.currentBackStackEntry?.arguments?.getString("contentName"))
    }
}
