/*
 * getGuide(id) loads a guide into a LiveData the screen observes, using the stored copy and
 * calling the API only when none is stored. getTrack builds an AuraTrack for one list item
 * according to its type: it looks the content up in the given guide and fetches it from the API
 * when the guide lacks it. getObjectDetail always fetches the object. Each result arrives as
 * loading, then success or error.
 */
package tours.aura.app.ui.track

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tours.aura.app.data.AuraTrack
import tours.aura.app.data.ContentListItem
import tours.aura.app.data.Guide
import tours.aura.app.database.AppDatabase
import tours.aura.app.repository.GuideRepository
import tours.aura.app.webservice.GuideWebApi
import tours.aura.app.webservice.ResponseHandler
import tours.aura.app.webservice.Result

/**
 * Tracks are read from the guide when it holds them (so a stored guide plays offline) and from the
 * guide API otherwise.
 */
class TrackViewModel(application: Application) : AndroidViewModel(application) {

    private val api = GuideWebApi.create()
    private val repository = GuideRepository(api, AppDatabase.getInstance(application).guideDao)
    private val guide = MutableLiveData<Guide?>()

    fun getGuide(): LiveData<Guide?> = guide

    fun getGuide(id: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            // The main dispatcher lets guide.value be set directly. The scope is not tied to the
            // ViewModel, so onCleared does not cancel it.
            guide.value = repository.getGuideFromDB(id) ?: repository.getGuideFromWeb(id).data
        }
    }

    fun getTrack(guide: Guide?, item: ContentListItem): LiveData<Result<AuraTrack>> = liveData {
        emit(Result.loading(null, false))
        try {
            // Any type other than object, room or collection is treated as a chapter. A room is
            // searched for across every floor of every building, so a room on the second floor of
            // the first building is found without an API call.
            val track = when (item.type) {
                "object" -> AuraTrack(item, guideObject = guide?.objects?.firstOrNull { it.id == item.id } ?: api.getObject(item.id))
                "room" -> AuraTrack(item, guideRoom = guide?.buildings?.flatMap { b -> b.floors?.flatMap { it.rooms ?: emptyList() } ?: emptyList() }
                    ?.firstOrNull { it.id == item.id } ?: api.getRoom(item.id))
                "collection" -> AuraTrack(item, guideCollection = guide?.collections?.firstOrNull { it.id == item.id } ?: api.getCollection(item.id))
                else -> AuraTrack(item, guideChapter = guide?.chapters?.firstOrNull { it.id == item.id } ?: api.getChapter(item.id))
            }
            // A track is marked as not from the network whether it came from the guide or from the
            // API.
            emit(Result.success(track, false))
        } catch (e: Exception) {
            emit(ResponseHandler.handleException<AuraTrack>(e))
        }
    }

    /**
     * The object as the API gives it, with its section of other tracks.
     */
    fun getObjectDetail(item: ContentListItem): LiveData<Result<AuraTrack>> = liveData {
        emit(Result.loading(null, true))
        try {
            emit(ResponseHandler.handleSuccess(AuraTrack(item, guideObject = api.getObject(item.id))))
        } catch (e: Exception) {
            emit(ResponseHandler.handleException<AuraTrack>(e))
        }
    }
}
