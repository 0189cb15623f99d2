package tours.aura.app.repository

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tours.aura.app.TestSupport
import tours.aura.app.data.AuraUser
import tours.aura.app.database.AppDatabase
import tours.aura.app.manager.AuraAnalytics
import tours.aura.app.manager.AuraAnalyticsEventType
import tours.aura.app.manager.HistoryManager
import tours.aura.app.manager.UserManager
import tours.aura.app.webservice.GuideWebApi
import tours.aura.app.webservice.Result

@RunWith(RobolectricTestRunner::class)
class AppLogicTest {
    private lateinit var app: Application
    private lateinit var db: AppDatabase

    @Before
    fun setUp() {
        TestSupport.startStub()
        TestSupport.resetDatabase()
        app = RuntimeEnvironment.getApplication()
        db = AppDatabase.getInstance(app)
    }

    @Test
    fun aGuideLoadedAgainComesFromTheDatabaseWithItsBuildings() {
        val first = TestSupport.collect(GuideRepository(GuideWebApi.create(), db.guideDao).getGuide(10)) { it.lastOrNull()?.fromNetwork == true }
        assertEquals(listOf(Result.Status.LOADING, Result.Status.SUCCESS), first.map { it.status })

        val second = TestSupport.collect(GuideRepository(GuideWebApi.create(), db.guideDao).getGuide(10)) { it.size == 3 }
        val stored = second[1]
        assertFalse(stored.fromNetwork)
        val floors = stored.data!!.buildings!!.single().floors!!
        assertEquals(listOf("Ground floor", "First floor"), floors.map { it.name })
        assertEquals(listOf("Hall of Paintings"), floors[0].rooms!!.map { it.name })
        assertEquals(first.last().data!!.tours, stored.data!!.tours)
        assertTrue(second[2].fromNetwork)
    }

    @Test
    fun aGuideMissingFromTheDatabaseIsNull() = runBlocking {
        val repository = GuideRepository(GuideWebApi.create(), db.guideDao)
        assertEquals(null, repository.getGuideFromDB(10))
        assertEquals(Result.Status.ERROR, repository.getGuideFromWeb(99).status)
        assertEquals(404, repository.getGuideFromWeb(99).apiError?.code)
    }

    @Test
    fun discoverIsStoredAndShownFirstNextTime() {
        val first = TestSupport.collect(HomeRepository(GuideWebApi.create(), db.discoverDao).home) { it.size == 2 }
        val fetched = first[1].data!!
        HomeRepository(GuideWebApi.create(), db.discoverDao).save(fetched)
        TestSupport.idleUntil { runBlocking { db.discoverDao.getDiscover().firstOrNull()?.items?.size == 3 } }

        val next = TestSupport.collect(HomeRepository(GuideWebApi.create(), db.discoverDao).home) { it.size == 3 }
        assertFalse(next[1].fromNetwork)
        assertEquals(fetched, next[1].data)
    }

    @Test
    fun searchPostsTheKeywordToTheApi() = runBlocking {
        val sections = GuideRepository(GuideWebApi.create(), db.guideDao).search("highlights").data!!
        assertEquals(listOf("Tours (1)"), sections.map { it.title })
        assertEquals(listOf(170), sections[0].data!!.map { it.id })
    }

    @Test
    fun signInIsKeptAcrossUserManagers() {
        UserManager.getInstance(app).apply {
            userAuthToken = "token-1"
            signIn(AuraUser("http://x/p.png", "Berg", "Anna", 7))
        }
        val again = UserManager.getInstance(app)
        assertTrue(again.signedIn)
        assertEquals("Anna", again.user?.name)
        assertEquals("token-1", again.token)
        again.signOut()
        assertFalse(UserManager.getInstance(app).signedIn)
        assertEquals(null, UserManager.getInstance(app).userAuthToken)
    }

    @Test
    fun aRecordedVisitIsListedInHistory() {
        HistoryManager(app).recordTourVisit(170, "Highlights tour", "p", "tours", 10)
        val lists = TestSupport.collect(HistoryRepository(db.historyDao).history) { l -> l.lastOrNull()?.isNotEmpty() == true }
        assertEquals(listOf("Highlights tour"), lists.last().map { it.name })
    }

    @Test
    fun anAnalyticsEventReachesTheLogApi() {
        val extra = mapOf<String, Any>("listenDuration" to 1500L, "totalDuration" to 4000L, "listenStarted" to "2026-01-01T10:00:00.000Z", "objectId" to 140)
        AuraAnalytics.getInstance(app).logEvent(AuraAnalyticsEventType.objectListen, 10, 140, "tour", 170, extra)
        var event: org.json.JSONObject? = null
        TestSupport.idleUntil {
            val log = JSONArray(TestSupport.get("/v1/log"))
            event = (0 until log.length()).map { log.getJSONObject(it) }
                .lastOrNull { it.getString("eventType") == "objectListen" && it.getJSONObject("referer").getInt("refererId") == 170 }
            event != null
        }
        val content = event!!.getJSONObject("content")
        assertEquals(140, content.getInt("id"))
        assertEquals(10, content.getInt("guideId"))
        assertEquals(1500.0, content.getDouble("duration"), 0.0)
        assertEquals("tour", event!!.getJSONObject("referer").getString("refererType"))
        assertEquals("android", event!!.getJSONObject("device").getString("deviceType"))
        assertEquals(140, event!!.getJSONObject("extra").getInt("objectId"))
    }
}
