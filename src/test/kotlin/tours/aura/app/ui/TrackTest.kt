/*
 * Robolectric tests for the track screen, run with PacedAudioTrack installed as a shadow under
 * ExoPlayer's audio output. Before each test, TestSupport starts its backend, empties the database
 * and starts MainActivity. The track helper then navigates to nav_track with a ContentListItem and
 * guide arguments, and waits until the tags list has its rows and its first row shows a title. The
 * row helper finds a row by a view it contains, not by position, so the tests keep working when
 * sections add or drop rows. The tests cover the information rows of each track type, playback and
 * its reporting, track actions, beacon popups and on-disk image caching.
 */
package tours.aura.app.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tours.aura.app.MainActivity
import tours.aura.app.PacedAudioTrack
import tours.aura.app.R
import tours.aura.app.TestSupport
import tours.aura.app.TestSupport.text
import tours.aura.app.data.ContentListItem
import tours.aura.app.database.AppDatabase
import tours.aura.app.manager.AssetManager
import tours.aura.app.ui.track.TrackFragment
import tours.aura.app.webservice.GuideWebApi

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class TrackTest {
    /**
     * Set again in setUp, so each test gets a fresh activity and back stack.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        TestSupport.startStub()
        TestSupport.resetDatabase()
        activity = TestSupport.startMain()
    }

    /**
     * Opens the track screen for the given id and type with guide 10 as referer, and waits for the
     * tags list to hold the given row count (3 unless stated).
     */
    private fun track(id: Int, type: String, rows: Int = 3): RecyclerView = TestSupport.open(activity, R.id.nav_track,
        bundleOf("TrackItem" to ContentListItem(id, type, 0), "objectName" to "Track", "guideId" to 10, "referer" to "main", "refererId" to 10),
        R.id.tagsRecyclerView, rows).also { list ->
        TestSupport.idleUntil { TestSupport.rows(list).getChildAt(0)?.let { text(it, R.id.trackTitleView).isNotEmpty() } == true }
    }

    /**
     * Casts whichever screen is showing, so it throws ClassCastException if the current
     * destination is not the track screen.
     */
    private fun fragment() = TestSupport.screen(activity) as TrackFragment

    /**
     * Searches only the laid-out children of the view that TestSupport.rows returns; first throws
     * NoSuchElementException if no row holds the id.
     */
    private fun row(list: RecyclerView, id: Int): View = TestSupport.rows(list).let { l ->
        (0 until l.childCount).map { l.getChildAt(it) }.first { it.findViewById<View>(id) != null }
    }

    @Test
    fun objectTrackShowsItsInformationOtherTracksAndTranscript() {
        val list = track(140, "object", rows = 5)
        // Five rows appear only after the object's section has loaded, and the section drives the
        // "More about" and other-track rows checked below.
        TestSupport.idleUntil { list.adapter!!.itemCount == 5 && fragment().adapter.track?.guideObject?.section != null }
        assertEquals("Sunflowers", text(row(list, R.id.trackTitleView), R.id.trackTitleView))
        assertEquals("Exhibit Introduction", text(row(list, R.id.trackTitleView), R.id.trackSubtitleView))
        // The information row is found by its floor view and carries location, floor, room,
        // collection and publisher.
        val info = row(list, R.id.trackFloorTextView)
        // The location is the guide's name.
        assertEquals(listOf("City Art Museum", "Ground floor", "Hall of Paintings", "Impressionists", "Anna Berg"),
            listOf(R.id.trackLocationTextView, R.id.trackFloorTextView, R.id.trackRoomTextView, R.id.trackCollectionTextView, R.id.publisherInfoTextView).map { text(info, it) })
        assertEquals("Information", text(info, R.id.informationLabel))
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.mapButton).visibility)
        // The display notice stays hidden for an object that is on display; compare object 142
        // below.
        assertEquals(View.GONE, info.findViewById<View>(R.id.displayContainer).visibility)
        assertEquals("More about Sunflowers", text(row(list, R.id.trackSectionTitleTextView), R.id.trackSectionTitleTextView))
        assertEquals("The painter's life", text(row(list, R.id.otherTrackTitleView), R.id.otherTrackTitleView))

        // The transcript button reveals the description text, which is read only after settle.
        row(list, R.id.transcriptButton).findViewById<View>(R.id.transcriptButton).performClick()
        TestSupport.settle()
        assertEquals("Yellow flowers in a vase.", text(row(list, R.id.trackDescTextView), R.id.trackDescTextView))
        val history = AppDatabase.getInstance(activity).historyDao.getHistory()
        // Collects the history flow until its latest list contains object 140 of type "object",
        // which proves that opening the track was recorded.
        assertTrue(TestSupport.collect(history) { lists -> lists.lastOrNull()?.any { it.id == 140 && it.type == "object" } == true }.isNotEmpty())
    }

    @Test
    fun chapterRoomAndCollectionTracksShowTheirInformation() {
        val chapter = row(track(160, "chapter"), R.id.trackFloorTextView)
        assertEquals(listOf("City Art Museum", "Ground floor", "Hall of Paintings", "Impressionists"),
            listOf(R.id.trackLocationTextView, R.id.trackFloorTextView, R.id.trackRoomTextView, R.id.trackCollectionTextView).map { text(chapter, it) })
        // Goes back before each new track, so every track screen opens fresh on top of the same
        // back stack.
        TestSupport.nav(activity).popBackStack()
        val room = row(track(111, "room"), R.id.trackFloorTextView)
        assertEquals("Hall of Paintings", text(room, R.id.trackRoomTextView))
        assertEquals("Ground floor", text(room, R.id.trackFloorTextView))
        TestSupport.nav(activity).popBackStack()
        val collection = row(track(130, "collection"), R.id.trackFloorTextView)
        assertEquals("Impressionists", text(collection, R.id.trackCollectionTextView))
        // Collection tracks hide the map button that object tracks show.
        assertEquals(View.GONE, collection.findViewById<View>(R.id.mapButton).visibility)
        TestSupport.nav(activity).popBackStack()
        val offDisplay = row(track(142, "object"), R.id.trackFloorTextView)
        // Object 142 fills the display text with "Not on Display".
        assertEquals("Not on Display", text(offDisplay, R.id.displayTextView))
    }

    @Test
    fun audioPlaysSeeksSwitchesRouteAndReportsTheListen() {
        val list = track(140, "object")
        val player = fragment().player
        // The duration is in milliseconds; 40_000 shows as "00:40" in minutes and seconds.
        assertTrue(TestSupport.idleUntil { fragment().trackInfo.duration == 40_000L })
        assertEquals("00:40", text(row(list, R.id.durationTextView), R.id.durationTextView))
        row(list, R.id.playButton).findViewById<View>(R.id.playButton).performClick()
        assertTrue(TestSupport.idleUntil { player.isPlaying })
        // A position of at least 1000 ms shows that playback is actually advancing before the skip
        // buttons are tried.
        assertTrue(TestSupport.idleUntil(5) { fragment().trackInfo.position >= 1000 })
        row(list, R.id.forwardButton).findViewById<View>(R.id.forwardButton).performClick()
        // Forward must carry the position to at least 16 s; rewind must then bring it back below
        // 16 s but not to 0.
        assertTrue(TestSupport.idleUntil { player.player.currentPosition >= 16_000 })
        row(list, R.id.rewindButton).findViewById<View>(R.id.rewindButton).performClick()
        assertTrue(TestSupport.idleUntil { player.player.currentPosition in 1..15_999 })
        player.seekTo(30_000)
        assertTrue(TestSupport.idleUntil { player.player.currentPosition >= 30_000 })
        // The play button toggles, so a second press pauses.
        row(list, R.id.playButton).findViewById<View>(R.id.playButton).performClick()
        assertTrue(TestSupport.idleUntil { !player.isPlaying })

        // The ear button switches output to the earpiece route, which the player reports as speech
        // content with voice-communication usage.
        row(list, R.id.earButton).findViewById<View>(R.id.earButton).performClick()
        TestSupport.settle()
        assertEquals(C.AUDIO_CONTENT_TYPE_SPEECH, player.player.audioAttributes.contentType)
        assertEquals(C.USAGE_VOICE_COMMUNICATION, player.player.audioAttributes.usage)

        // Leaving the screen must stop the player, leaving it in STATE_IDLE.
        TestSupport.nav(activity).popBackStack()
        TestSupport.settle()
        assertEquals(Player.STATE_IDLE, player.player.playbackState)
        // Polls the backend's log until an objectListen event for 140 reports the full 40 s length
        // and a listened duration above zero.
        assertTrue(TestSupport.idleUntil {
            val log = JSONArray(TestSupport.get("/v1/log"))
            (0 until log.length()).map { log.getJSONObject(it) }.any {
                it.getString("eventType") == "objectListen" && it.getJSONObject("content").getInt("id") == 140 &&
                    it.getJSONObject("content").getDouble("totalDuration") == 40_000.0 && it.getJSONObject("content").getDouble("duration") > 0
            }
        })
    }

    @Test
    fun downloadedAudioPlaysFromItsFile() {
        // Fetches object 140's introduction audio URL and writes its bytes to the path
        // AssetManager maps that URL to, so the track finds a local copy.
        val url = runBlocking { GuideWebApi.create().getObject(140) }.introduction!!.audio
        val file = AssetManager.instance!!.getAudioPath(url)!!
        file.parentFile!!.mkdirs()
        file.writeBytes(URL(url).readBytes())
        track(140, "object")
        assertTrue(TestSupport.idleUntil { fragment().trackInfo.duration == 40_000L })
        // Playback uses the local file path, not the remote URL.
        assertEquals(file.absolutePath, fragment().player.player.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun trackActionsShareReportMapAndOtherTrack() {
        val list = track(140, "object", rows = 5)
        TestSupport.idleUntil { list.adapter!!.itemCount == 5 && fragment().adapter.track?.guideObject?.section != null }
        val nav = TestSupport.nav(activity)
        row(list, R.id.trackMoreActionButton).findViewById<View>(R.id.trackMoreActionButton).performClick()
        TestSupport.settle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 0, 0)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        row(list, R.id.trackMoreActionButton).findViewById<View>(R.id.trackMoreActionButton).performClick()
        TestSupport.settle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.performItemClick(null, 1, 1)
        TestSupport.settle()
        assertEquals(R.id.nav_report, nav.currentDestination?.id)
        assertEquals("object", nav.currentBackStackEntry?.arguments?.getString("type"))
        nav.popBackStack()
        TestSupport.settle()

        // After going back, the list is looked up again instead of reusing the earlier reference,
        // since the screen may rebuild its views.
        val again = TestSupport.rows(activity.findViewById(R.id.tagsRecyclerView))
        row(again, R.id.mapButton).findViewById<View>(R.id.mapButton).performClick()
        TestSupport.settle()
        assertEquals(R.id.nav_floor_plan, nav.currentDestination?.id)
        // The map button opens the floor plan with the object's id as argument.
        assertEquals(140, nav.currentBackStackEntry?.arguments?.getInt("objectId"))
        nav.popBackStack()
        TestSupport.idleUntil { (activity.findViewById<RecyclerView>(R.id.tagsRecyclerView)?.adapter?.itemCount ?: 0) == 5 }

        TestSupport.idleUntil { fragment().adapter.track?.guideObject?.section != null }
        // Clicking the other-track row opens chapter 160; the check compares the argument with a
        // new ContentListItem through equals.
        row(TestSupport.rows(activity.findViewById(R.id.tagsRecyclerView)), R.id.otherTrackTitleView).performClick()
        TestSupport.settle()
        assertEquals(ContentListItem(160, "chapter", 0), nav.currentBackStackEntry?.arguments?.getSerializable("TrackItem"))
    }

    @Test
    fun beaconFoundObjectIsOfferedOnTheTrackScreenAndOpenedElsewhere() {
        val guide = runBlocking { GuideWebApi.create().getGuide(10) }
        // Object 141 comes from guide 10 as served by the backend, and is passed as the
        // beacon-found object.
        val lilies = guide.objects!!.first { it.id == 141 }
        val list = track(140, "object")
        TestSupport.idleUntil { fragment().adapter.track?.guideObject?.section != null }
        activity.notifyFoundBeaconObject(lilies, guide)
        val popup = activity.findViewById<View>(R.id.beaconPopupContainer)
        assertEquals(View.VISIBLE, popup.visibility)
        assertEquals("Water Lilies is nearby", text(popup, R.id.beaconFoundTextview))
        // Play loads the found object into the open track screen and hides the popup, without
        // navigating.
        popup.findViewById<View>(R.id.beaconFoundPlayButton).performClick()
        TestSupport.settle()
        assertEquals(View.GONE, popup.visibility)
        assertEquals("Water Lilies", text(row(list, R.id.trackTitleView), R.id.trackTitleView))
        // The found object has no section, so the other tracks of Sunflowers' section are gone.
        assertEquals(3, list.adapter!!.itemCount)
        // The newly loaded object's audio lasts 2 s.
        assertTrue(TestSupport.idleUntil { fragment().trackInfo.duration == 2_000L })
        // Reporting the object that is already playing again does not show the popup.
        activity.notifyFoundBeaconObject(lilies, guide)
        assertEquals(View.GONE, popup.visibility)
        val dancer = guide.objects!!.first { it.id == 142 }
        activity.notifyFoundBeaconObject(dancer, guide)
        // Dismissing hides the popup and leaves the current track unchanged.
        popup.findViewById<View>(R.id.beaconFoundDismissButton).performClick()
        assertEquals(View.GONE, popup.visibility)
        assertEquals("Water Lilies", text(row(list, R.id.trackTitleView), R.id.trackTitleView))

        val nav = TestSupport.nav(activity)
        // Opens the guide screen and waits for its four rows before reporting beacons there.
        TestSupport.open(activity, R.id.nav_guide, bundleOf("guideId" to 10), R.id.guide_recycleView, 4)
        // On the guide screen, reporting object 142 leaves the guide current, whereas reporting
        // object 140 below opens its track directly.
        activity.notifyFoundBeaconObject(dancer, guide)
        TestSupport.settle()
        assertEquals(R.id.nav_guide, nav.currentDestination?.id)
        val sunflowers = guide.objects!!.first { it.id == 140 }
        activity.notifyFoundBeaconObject(sunflowers, guide)
        TestSupport.settle()
        assertEquals(R.id.nav_track, nav.currentDestination?.id)
        assertEquals(ContentListItem(140, "object", 0), nav.currentBackStackEntry?.arguments?.getSerializable("TrackItem"))
    }

    @Test
    fun imagesAreSavedOnceAndThenLoadedFromDisk() {
        val url = TestSupport.stub + "/media/img/object-140.png"
        val view = ImageView(activity)
        // The first load downloads the image, saves it and shows it as a circular drawable by
        // default.
        AssetManager.loadImage(activity, url, view)
        val saved = AssetManager.instance!!.getImagePath(url)!!
        assertTrue(TestSupport.idleUntil { saved.exists() && saved.length() > 0 })
        assertTrue((view.drawable as RoundedBitmapDrawable).isCircular)
        // Saved images live under "image/" in the app's external files directory.
        assertEquals(File(activity.getExternalFilesDir(null), "image/" + AssetManager.instance!!.getImagePath(url)!!.name), saved)

        // A picture whose server is gone shows from its saved file.
        val gone = "http://127.0.0.1:9/object.png"
        // Writes an 8×8 bitmap to the path of a URL with no server behind it, so this image can
        // only come from disk.
        AssetManager.saveContent(AssetManager.instance!!.getImagePath(gone)!!, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        val offline = ImageView(activity)
        // Passing false gives a plain BitmapDrawable instead of a rounded one; the width of 8
        // shows that the saved file was used.
        AssetManager.loadImage(activity, gone, offline, false)
        assertTrue(TestSupport.idleUntil { offline.drawable is BitmapDrawable && offline.drawable !is RoundedBitmapDrawable &&
            (offline.drawable as BitmapDrawable).bitmap.width == 8 })
    }
}
