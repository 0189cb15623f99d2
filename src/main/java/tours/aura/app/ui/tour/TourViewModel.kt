/*
 * Loads guide and tour data for the tour screen and publishes it through LiveData. Guide lookups
 * read the repository's database or web source and land in guide. Tour lookups either pick a tour
 * from an already loaded guide or ask the repository, and land in tour as a Result. Each public
 * call launches its own coroutine and returns at once, so observers see values later.
 */
package tours.aura.app.ui.tour

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tours.aura.app.data.Guide
import tours.aura.app.data.GuideTour
import tours.aura.app.database.AppDatabase
import tours.aura.app.repository.GuideRepository
import tours.aura.app.webservice.GuideWebApi
import tours.aura.app.webservice.Result

/**
 * TourViewModel
 *
 * ViewModel of Tour screen
 */
class TourViewModel(application: Application) : AndroidViewModel(application) {

    var repository: GuideRepository
    val guide = MutableLiveData<Guide>()
    val tour = MutableLiveData<Result<GuideTour>>()

    init {
        repository = GuideRepository(GuideWebApi.create(),
            AppDatabase.getInstance(application).guideDao)
    }

    fun getGuide(id: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            guide.value = fetchGuide(id)
        }
    }

    private suspend fun fetchGuide(id: Int) : Guide? {
        return repository.getGuideFromDB(id)
    }

    private suspend fun requestGuide(id: Int) : Result<Guide> {
        return repository.getGuideFromWeb(id)
    }

    fun getGuideTour(guide: Guide, tourId: Int) {
        // A guide whose tours list is null is handled like one with no matching id: both give a
        // 404 error Result.
        val tour = guide.tours?.firstOrNull { it.id == tourId }
        if (tour != null) {
            this.tour.value = Result.success(tour, false)
        } else {
            this.tour.value = Result.error(Result.ServiceError(404, "No tour found"), false)
        }
    }

    fun getGuideFromWeb(id: Int) {
        CoroutineScope(Dispatchers.Main).launch {
            val response = requestGuide(id)
            if (response.status == Result.Status.SUCCESS) {
                guide.value = response.data
            } else {
                // On any non-success status the guide is set to null, so observers get an explicit
                // empty value rather than keeping the old guide.
                guide.value = null
            }
        }
    }

    fun checkGuideExists(id: Int): LiveData<Guide> {
        val result = MutableLiveData<Guide>()
        CoroutineScope(Dispatchers.Main).launch {
            val guide = fetchGuide(id)
            result.value = guide
        }
        // This is returned before the coroutine runs, so the value arrives later; it stays null if
        // the guide is not in the database.
        return result
    }

    fun getTour(tourId: Int) {
        // data is loading
        tour.value = Result.loading(null, false)
        // The repository call runs on the IO dispatcher, and the result is set back on Main
        // because LiveData.value may only be assigned on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            val response = repository.getTour(tourId)
            CoroutineScope(Dispatchers.Main).launch {
                tour.value = response
            }
        }

    }
}
