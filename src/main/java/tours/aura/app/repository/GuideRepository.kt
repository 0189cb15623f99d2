/*
 * getGuide(id) emits a loading state, then the stored guide when one exists, then the API result,
 * and the API path also writes the guide to the database. The last loaded guide is cached in one
 * field that both the database path and the API path set, and the no-argument getGuide reads it.
 * Tours and search go only to the API, and ResponseHandler wraps their results in Result, errors
 * included.
 */
package tours.aura.app.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import java.util.Date
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import tours.aura.app.data.Guide
import tours.aura.app.data.GuideDao
import tours.aura.app.data.GuideSearchSection
import tours.aura.app.data.GuideTour
import tours.aura.app.data.RoomGuideWithItems
import tours.aura.app.data.appData
import tours.aura.app.data.roomData
import tours.aura.app.webservice.GuideWebApi
import tours.aura.app.webservice.ResponseHandler
import tours.aura.app.webservice.Result

/**
 * Guides come from the database when stored there and from the guide API otherwise; every guide
 * fetched from the API is saved to the database.
 */
class GuideRepository(private val api: GuideWebApi, private val guideDao: GuideDao) {

    private var guide: Guide? = null

    /**
     * The guide this repository loaded last, from the database or the API.
     */
    fun getGuide(): Guide? = guide

    /**
     * The stored guide is emitted as not from the network before the API call, so a screen can
     * show it at once; an API failure still emits an error after it.
     */
    fun getGuide(id: Int): LiveData<Result<Guide>> = liveData {
        emit(Result.loading(null, false))
        getGuideFromDB(id)?.let { emit(Result.success(it, false)) }
        emit(getGuideFromWeb(id))
    }

    /**
     * Null when the database holds no guide with this id. Buildings, floors and rooms are put back
     * from their own tables.
     */
    suspend fun getGuideFromDB(id: Int): Guide? {
        // Buildings are read by guide id, floors by those buildings' ids and rooms by those
        // floors' ids, which makes three queries after the guide itself.
        val stored = findStored(id) ?: return null
        val buildings = guideDao.getGuideBuildings(id)
        val floors = guideDao.getFloorsOfBuildings(buildings.map { it.id })
        val rooms = guideDao.getFloorRooms(floors.map { it.id })
        return stored.appData().apply {
            // Buildings and floors are sorted by order here, while rooms are passed unsorted.
            this.buildings = buildings.sortedBy { it.order }.map { it.appData(floors.sortedBy { f -> f.order }, rooms) }
        }.also { guide = it }
    }

    suspend fun getGuideFromWeb(id: Int): Result<Guide> {
        return try {
            val data = api.getGuide(id)
            // The guide is saved before it is cached and returned, so a failure while saving
            // reaches handleException just like an API error.
            save(data)
            guide = data
            ResponseHandler.handleSuccess(data)
        } catch (e: Exception) {
            ResponseHandler.handleException(e)
        }
    }

    suspend fun getTour(id: Int): Result<GuideTour> {
        return try {
            ResponseHandler.handleSuccess(api.getTour(id))
        } catch (e: Exception) {
            ResponseHandler.handleException(e)
        }
    }

    suspend fun search(text: String): Result<List<GuideSearchSection>> {
        return try {
            val body = JSONObject().put("keyword", text).toString()
                .toRequestBody("application/json".toMediaTypeOrNull())
            ResponseHandler.handleSuccess(api.search(body))
        } catch (e: Exception) {
            ResponseHandler.handleException(e)
        }
    }

    /**
     * Loads every stored guide and picks the one with this id in memory.
     */
    private suspend fun findStored(id: Int): RoomGuideWithItems? =
        guideDao.getGuide().firstOrNull { it.guide.id == id }

    /**
     * A guide seen before is updated in place; a new one is inserted with all its parts.
     */
    private suspend fun save(data: Guide) {
        val id = data.id
        val buildings = data.buildings ?: emptyList()
        // Floors carry their building's id and rooms carry their floor's id; a building without
        // floors, or a floor without rooms, adds nothing.
        val floors = buildings.flatMap { b -> b.floors?.map { it.roomData(b.id) } ?: emptyList() }
        val rooms = buildings.flatMap { it.floors ?: emptyList() }
            .flatMap { f -> f.rooms?.map { it.roomData(f.id) } ?: emptyList() }
        val collections = data.collections?.map { it.roomData(id) } ?: emptyList()
        val sections = data.sections?.map { it.roomData(id) } ?: emptyList()
        val tours = data.tours?.map { it.roomData(id) } ?: emptyList()
        val chapters = data.chapters?.map { it.roomData(id) } ?: emptyList()
        val objects = data.objects?.map { it.roomData(id) } ?: emptyList()
        // The insert path writes buildings, floors and rooms, but the update path does not. A
        // stored guide therefore keeps the buildings it was first saved with.
        if (findStored(id) == null) {
            guideDao.insert(data.roomData(Date()))
            guideDao.insertBuildings(buildings.map { it.roomData(id) })
            guideDao.insertFloors(floors)
            guideDao.insertRooms(rooms)
            guideDao.insertCollections(collections)
            guideDao.insertSections(sections)
            guideDao.insertTours(tours)
            guideDao.insertChapters(chapters)
        } else {
            guideDao.update(data.roomData(Date()))
            guideDao.updateCollections(collections)
            guideDao.updateSections(sections)
            guideDao.updateTours(tours)
            guideDao.updateChapters(chapters)
            guideDao.updateObjects(objects)
        }
        guideDao.insertObjects(objects)
    }
}
