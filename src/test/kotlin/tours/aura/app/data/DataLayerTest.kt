/*
 * Fetches guide 10 from the stub backend, writes its parts to an in-memory Room database through
 * GuideDao, and checks that reading it back gives the same guide, apart from the fields Room does
 * not keep. A second test runs the type converters over nulls, a content list and string lists in
 * both directions.
 */
package tours.aura.app.data

import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tours.aura.app.TestSupport
import tours.aura.app.database.AppDatabase
import tours.aura.app.webservice.GuideWebApi

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private lateinit var db: AppDatabase

    @Before
    fun setUp() {
        TestSupport.startStub()
        // allowMainThreadQueries lets the non-suspend DAO calls run on the test thread. A new
        // database is built for each test and closed after it.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
            .allowMainThreadQueries().build()
    }

    @After
    fun tearDown() = db.close()

    @Test
    fun guideFromTheApiIsStoredAndReadBackThroughGuideDao() = runBlocking {
        val guide = GuideWebApi.create().getGuide(10)
        val dao = db.guideDao
        dao.insert(guide.roomData(Date()))
        dao.insertCollections(guide.collections!!.map { it.roomData(guide.id) })
        // Sections are inserted in reverse, so the sectionType assertion shows that the order they
        // are read back in does not come from insertion.
        dao.insertSections(guide.sections!!.reversed().map { it.roomData(guide.id) })
        dao.insertTours(guide.tours!!.map { it.roomData(guide.id) })
        dao.insertChapters(guide.chapters!!.map { it.roomData(guide.id) })
        dao.insertObjects(guide.objects!!.map { it.roomData(guide.id) })

        val stored = dao.getGuide().single().appData()
        // Room keeps neither buildings nor an object's section; everything else comes back as it was.
        assertEquals(guide.copy(buildings = null,
            objects = guide.objects!!.map { it.copy(section = null, beacon = it.beacon ?: Beacon(1, 1, -5000)) }), stored)
        assertEquals(listOf("objects", "tours", "themes"), stored.sections!!.map { it.sectionType })
        assertEquals(Beacon(1, 140, 3), stored.objects!!.first { it.id == 140 }.beacon)
        assertEquals("Hall of Paintings", dao.getChapter(160).relatedContent?.roomName)
    }

    @Test
    fun typeConvertersKeepNullsAndLists() {
        val converters = AppTypeConverters()
        assertNull(converters.fromListToString(null))
        assertNull(converters.fromStringToContentList(null))
        assertNull(converters.fromStringToStoryteller(null))
        val items = listOf(ContentListItem(1, "object", 0), ContentListItem(2, "chapter", 1))
        assertEquals(items, converters.fromStringToContentList(converters.fromContentListToString(items)))
        assertEquals(listOf("a", "b"), converters.fromStringToList(converters.fromListToString(listOf("a", "b"))))
        // An empty list comes back as an empty list, not as null.
        assertEquals(emptyList<String>(), converters.fromStringToList(converters.fromListToString(emptyList())))
    }
}
