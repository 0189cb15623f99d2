/*
 * Runs GuideRepository against the stub backend and the app's own database, which is reset before
 * each test. It checks that a first load gives loading and then a network success. It checks that
 * a second load emits the stored guide, with its buildings, floors and rooms, between loading and
 * the network success. It also checks that an unknown guide is null in the database and a 404
 * error from the API.
 */
package tours.aura.app.repository

import android.app.Application
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tours.aura.app.TestSupport
import tours.aura.app.database.AppDatabase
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
        // With an empty database no stored value is emitted, so the first run ends with just two
        // values once the network result arrives.
        val first = TestSupport.collect(GuideRepository(GuideWebApi.create(), db.guideDao).getGuide(10)) { it.lastOrNull()?.fromNetwork == true }
        assertEquals(listOf(Result.Status.LOADING, Result.Status.SUCCESS), first.map { it.status })

        // A new repository is used, so the second value can only come from the database the first
        // run wrote.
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
}
