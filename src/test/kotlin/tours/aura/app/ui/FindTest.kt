/*
 * Covers, under Robolectric, how users find content in MainActivity: the web-wide and in-guide
 * search screens, the keypad as a separate activity and as an in-app screen, a section's object
 * grid with text, tag, room and collection filters, and the floor-plan map. setUp starts the stub
 * backend, empties the database and launches MainActivity. Most tests first open guide 10 so that
 * its data is stored and its map file is fetched. Helpers read the laid-out rows of a
 * RecyclerView, type into a field and fire the IME search action, and wait until navigation
 * reaches a destination. Results are checked through the destination id and the "TrackItem"
 * argument of the current back-stack entry.
 */
package tours.aura.app.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tours.aura.app.KeypadActivity
import tours.aura.app.MainActivity
import tours.aura.app.R
import tours.aura.app.TestSupport
import tours.aura.app.TestSupport.text
import tours.aura.app.data.ContentListItem
import tours.aura.app.ui.floorplan.FloorPlanFragment

@RunWith(RobolectricTestRunner::class)
class FindTest {
    /**
     * Reassigned when the activity is recreated, which is why nav below is a getter.
     */
    private lateinit var activity: MainActivity
    private val nav get() = TestSupport.nav(activity)

    @Before
    fun setUp() {
        TestSupport.startStub()
        TestSupport.resetDatabase()
        activity = TestSupport.startMain()
    }

    /** Opens guide 10 as from Discover, so that it is stored and its map is fetched. */
    private fun guide(): RecyclerView = TestSupport.open(activity, R.id.nav_guide,
        bundleOf("guideId" to 10, "guideName" to "City Art Museum"), R.id.guide_recycleView, 4)

    /**
     * Returns only the children RecyclerView has laid out, in on-screen order, after
     * TestSupport.rows has prepared the list.
     */
    private fun all(list: RecyclerView): List<View> = TestSupport.rows(list).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }

    private fun searchRows(): List<View> = all(activity.findViewById(R.id.search_reycyclerview))

    /**
     * Keeps only rows that have a header view, so keyword and result rows drop out and only the
     * section headings remain.
     */
    private fun headers() = searchRows().mapNotNull { it.findViewById<android.widget.TextView>(R.id.searchHeaderTextView)?.text?.toString() }

    /**
     * Setting the text and then sending IME_ACTION_SEARCH does what pressing the keyboard's search
     * key would do. The caller must wait for the results.
     */
    private fun type(field: EditText, text: String) {
        field.setText(text)
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    /**
     * Fails if idleUntil gives up before the current destination becomes the wanted one.
     */
    private fun waitFor(destination: Int) = assertTrue(TestSupport.idleUntil { nav.currentDestination?.id == destination })

    private fun item() = nav.currentBackStackEntry?.arguments?.getSerializable("TrackItem")

    @Test
    fun webSearchShowsTrendsAndSectionsThatOpenTheirContent() {
        val list = activity.findViewById<RecyclerView>(R.id.home_recycleView)
        // Waits for the home list's three items before pressing search. The wait's result is not
        // asserted.
        TestSupport.idleUntil { (list.adapter?.itemCount ?: 0) == 3 }
        activity.findViewById<Button>(R.id.searchAuraButton).performClick()
        waitFor(R.id.nav_search)
        TestSupport.settle()
        // The empty search screen shows the "Trending" header followed by keyword rows, so each
        // row is read from whichever of the two text views it has.
        assertEquals(listOf("Trending", "Sunflowers", "Bronze", "Harbour"), searchRows().map {
            (it.findViewById<android.widget.TextView>(R.id.searchHeaderTextView) ?: it.findViewById(R.id.searchKeywordTextView)).text.toString() })

        // Tapping a trending keyword runs that search. The result is one header whose count is in
        // brackets.
        searchRows()[1].performClick()
        assertTrue(TestSupport.idleUntil { headers() == listOf("Objects (1)") })
        // Results are nested: the second row holds its own RecyclerView of exhibits.
        val exhibits = all(searchRows()[1].findViewById(R.id.searchExhibit_recyclerview))
        assertEquals("Sunflowers", text(exhibits[0], R.id.searchExhibitTitleView))
        exhibits[0].performClick()
        waitFor(R.id.nav_track)
        assertEquals(ContentListItem(140, "object", 0), item())

        nav.popBackStack()
        TestSupport.settle()
        // The field has the id searchAuraGuideButton but is an EditText. "city" matches a museum,
        // and opening it passes guideId 10.
        type(activity.findViewById(R.id.searchAuraGuideButton), "city")
        assertTrue(TestSupport.idleUntil { headers() == listOf("Museums (1)") })
        all(searchRows()[1].findViewById(R.id.searchMuseum_recyclerview))[0].performClick()
        waitFor(R.id.nav_guide)
        assertEquals(10, nav.currentBackStackEntry?.arguments?.getInt("guideId"))

        nav.popBackStack()
        TestSupport.settle()
        // "highlights" matches a tour. Here the result row itself opens the tour, with no nested
        // list.
        type(activity.findViewById(R.id.searchAuraGuideButton), "highlights")
        assertTrue(TestSupport.idleUntil { headers() == listOf("Tours (1)") })
        searchRows()[1].performClick()
        waitFor(R.id.nav_tour)
        assertEquals(170, nav.currentBackStackEntry?.arguments?.getInt("tourId"))
    }

    @Test
    fun guideSearchMatchesNamesDescriptionsAndTags() {
        // The search button in the guide's header row opens a search limited to that guide.
        guide().getChildAt(0).findViewById<View>(R.id.searchAuraGuideButton).performClick()
        waitFor(R.id.nav_search)
        // The guide's empty search shows "Trending" and two keyword rows, three rows in all.
        assertTrue(TestSupport.idleUntil { headers() == listOf("Trending") && searchRows().size == 3 })
        val field = activity.findViewById<EditText>(R.id.searchAuraGuideButton)
        type(field, "painting")
        assertTrue(TestSupport.idleUntil { headers() == listOf("Found in exhibits (2)") })
        type(field, "colour")
        // One term can fill more than one section, each with its own count: here one tour and one
        // chapter.
        assertTrue(TestSupport.idleUntil { headers() == listOf("Found in tours (1)", "Found in chapters (1)") })
        type(field, "Portrait")
        assertTrue(TestSupport.idleUntil { headers() == listOf("Found in exhibits (1)") })
        type(field, "zzz")
        // A term with no match leaves no rows at all, not even a header.
        assertTrue(TestSupport.idleUntil { searchRows().isEmpty() })
        // Reset brings back the trending list and clears the field.
        activity.findViewById<View>(R.id.resetSearchButton).performClick()
        TestSupport.settle()
        assertEquals(listOf("Trending"), headers())
        assertEquals("", field.text.toString())
    }

    @Test
    fun keypadActivityReturnsTheObjectToMainActivity() {
        // The header's keypad button starts KeypadActivity for a result instead of navigating
        // inside MainActivity.
        guide().getChildAt(0).findViewById<View>(R.id.keyPadButton).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(KeypadActivity::class.java.name, request.intent.component?.className)
        // The controller is kept so the test can take the activity through a background and
        // foreground cycle later.
        val controller = Robolectric.buildActivity(KeypadActivity::class.java, request.intent).setup()
        val keypad = controller.get()
        val field = keypad.findViewById<EditText>(R.id.keypadEditText)
        TestSupport.settle()
        // An unknown code shows the message layout with a not-found text and does not finish the
        // activity.
        type(field, "999")
        TestSupport.settle()
        assertEquals(View.VISIBLE, keypad.findViewById<View>(R.id.messageLayout).visibility)
        assertEquals("We can't find this exhibit.", text(keypad.findViewById(R.id.messageLayout), R.id.messageTextView))
        // Waits for the message to hide on its own before the next code is typed. The wait's
        // result is not asserted.
        TestSupport.idleUntil(6) { keypad.findViewById<View>(R.id.messageLayout).visibility == View.GONE }

        // The app goes to the background and comes back.
        controller.pause().stop().restart().start().resume()
        // After the activity comes back, a known code finishes it with RESULT_OK and an intent
        // that names the object.
        type(field, "102")
        TestSupport.settle()
        assertTrue(keypad.isFinishing)
        val result = shadowOf(keypad).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(keypad).resultCode)
        // The result is passed to MainActivity by hand with the original request intent, and
        // MainActivity then opens track 141.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        waitFor(R.id.nav_track)
        assertEquals(ContentListItem(141, "object", 0), item())
    }

    @Test
    fun keypadScreenInMainActivityOpensTheTrackOrWarns() {
        guide()
        activity.navigateToFragment(R.id.nav_keypad, bundleOf("guideId" to 10))
        TestSupport.settle()
        val field = activity.findViewById<EditText>(R.id.keypadEditText)
        // Searching with an empty field shows the message layout titled "Warning" instead of
        // navigating.
        type(field, "")
        TestSupport.settle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.messageLayout).visibility)
        assertEquals("Warning", text(activity.findViewById(R.id.messageLayout), R.id.messageTitleTextView))
        // Within the same screen, code "103" opens object 142.
        type(field, "103")
        waitFor(R.id.nav_track)
        assertEquals(ContentListItem(142, "object", 0), item())
    }

    private fun objects(): List<View> = all(activity.findViewById(R.id.objectsRecyclerView))

    private fun names() = objects().map { text(it, R.id.gridObjectTextView) }

    private fun filterRows(): List<View> {
        // The filter list fills asynchronously, so this waits for items before the rows are read.
        TestSupport.idleUntil { (activity.findViewById<RecyclerView>(R.id.filterRecyclerView)?.adapter?.itemCount ?: 0) > 0 }
        return all(activity.findViewById(R.id.filterRecyclerView))
    }

    @Test
    fun objectsOfASectionFilterByTextTagAndOpenTheirTrack() {
        guide()
        // Opens section 180 of guide 10 and waits for its three objects.
        TestSupport.open(activity, R.id.nav_objects, bundleOf("guideId" to 10, "sectionId" to 180), R.id.objectsRecyclerView, 3)
        assertEquals(listOf("Sunflowers", "Water Lilies", "Bronze Dancer"), names())
        assertEquals("Hall of Paintings", text(objects()[0], R.id.gridFloorTextView))
        val tags = all(activity.findViewById(R.id.tagsRecyclerView))
        assertEquals(listOf("#painting", "#sculpture"), tags.map { text(it, R.id.tagTextView) })
        // Setting the text without an IME action already filters the grid, so the filter follows
        // each text change.
        activity.findViewById<EditText>(R.id.searchAuraGuideButton).setText("lilies")
        assertEquals(listOf("Water Lilies"), names())
        // The screen turns; the search text comes back before the guide.
        activity = TestSupport.main.recreate().get()
        // Waits for the recreated screen to list all three objects before a tag is chosen.
        assertTrue(TestSupport.idleUntil { names().size == 3 })
        // The second tag, "#sculpture", leaves only the sculpture.
        all(activity.findViewById(R.id.tagsRecyclerView))[1].performClick()
        assertEquals(listOf("Bronze Dancer"), names())
        objects()[0].performClick()
        waitFor(R.id.nav_track)
        assertEquals(ContentListItem(142, "object", 0), item())
    }

    @Test
    fun filterByRoomShowsOnlyItsObjectsUntilCleared() {
        guide()
        TestSupport.open(activity, R.id.nav_objects, bundleOf("guideId" to 10, "sectionId" to 180), R.id.objectsRecyclerView, 3)
        // The filter button opens a separate destination listing three categories.
        activity.findViewById<View>(R.id.filterObjectsButton).performClick()
        waitFor(R.id.nav_objects_filter)
        assertEquals(listOf("Tags", "Rooms", "Collections"), filterRows().map { text(it, R.id.filterTitleTextView) })
        // Opening "Rooms" lists the rooms. Choosing the second room returns to the grid with that
        // room's single object.
        filterRows()[1].performClick()
        TestSupport.settle()
        assertEquals(listOf("Hall of Paintings", "Sculpture Gallery"), filterRows().map { text(it, R.id.filterTitleTextView) })
        filterRows()[1].performClick()
        waitFor(R.id.nav_objects)
        TestSupport.idleUntil { names() == listOf("Bronze Dancer") }
        assertEquals(listOf("Bronze Dancer"), names())
        // The button text counts the active filters, and a label names the current one.
        assertEquals("Filter (1)", text(activity.findViewById(R.id.mainContent), R.id.filterObjectsButton))
        assertEquals("Sculpture Gallery", text(activity.findViewById(R.id.mainContent), R.id.currentFilterTextView))

        activity.findViewById<View>(R.id.filterObjectsButton).performClick()
        waitFor(R.id.nav_objects_filter)
        val rooms = filterRows()
        // The chosen room is marked with a check, and choosing it again clears the filter so all
        // three objects return.
        assertEquals(View.VISIBLE, rooms[1].findViewById<View>(R.id.filterCheck).visibility)
        rooms[1].performClick()
        waitFor(R.id.nav_objects)
        assertTrue(TestSupport.idleUntil { names().size == 3 })

        activity.findViewById<View>(R.id.filterObjectsButton).performClick()
        waitFor(R.id.nav_objects_filter)
        // The first collection keeps the two paintings.
        filterRows()[2].performClick()
        TestSupport.settle()
        filterRows()[0].performClick()
        waitFor(R.id.nav_objects)
        assertTrue(TestSupport.idleUntil { names() == listOf("Sunflowers", "Water Lilies") })
        // Tapping the filter bar clears the filter and hides the bar itself.
        activity.findViewById<View>(R.id.filterShowLayout).performClick()
        assertEquals(3, names().size)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.filterShowLayout).visibility)

        // With a tag chosen, choosing another tag switches to it.
        activity.findViewById<View>(R.id.filterObjectsButton).performClick()
        waitFor(R.id.nav_objects_filter)
        filterRows()[0].performClick()
        TestSupport.settle()
        // The first tag is chosen while a tag filter may already be set. The result is the two
        // paintings.
        filterRows()[0].performClick()
        waitFor(R.id.nav_objects)
        assertTrue(TestSupport.idleUntil { names() == listOf("Sunflowers", "Water Lilies") })
        activity.findViewById<View>(R.id.filterObjectsButton).performClick()
        waitFor(R.id.nav_objects_filter)
        filterRows()[1].performClick()
        waitFor(R.id.nav_objects)
        assertTrue(TestSupport.idleUntil { names() == listOf("Bronze Dancer") })
    }

    @Test
    fun floorPlanLoadsTheMapAndItsBridgeOpensTracks() {
        guide()
        // The floor plan loads the stored map file, so the test waits for the download first.
        assertTrue(TestSupport.idleUntil { File(activity.getExternalFilesDir(null), "map/10/index.html").exists() })
        activity.navigateToFragment(R.id.nav_floor_plan, bundleOf("guideId" to 10, "objectId" to 140, "guideName" to "City Art Museum"))
        TestSupport.settle()
        val web = shadowOf(activity.findViewById<WebView>(R.id.floorMapWebView))
        // The objectId argument is appended as the auraId query. Only the end of the URL is
        // checked because it starts with the device's external files path.
        assertTrue(web.lastLoadedUrl.endsWith("/map/10/index.html?auraId=140"))
        val bridge = web.getJavascriptInterface("Aura") as FloorPlanFragment.WebAppInterface
        // An "object" message from the map page opens that object's track with type "object".
        bridge.postMessage("object", """{"id":141,"type":"object","name":"Water Lilies"}""")
        waitFor(R.id.nav_track)
        assertEquals(ContentListItem(141, "object", 0), item())
        nav.popBackStack()
        TestSupport.settle()
        // Closing the floor plan returns to the guide it was opened from.
        activity.findViewById<View>(R.id.floorCloseButton).performClick()
        TestSupport.settle()
        assertEquals(R.id.nav_guide, nav.currentDestination?.id)
    }
}
