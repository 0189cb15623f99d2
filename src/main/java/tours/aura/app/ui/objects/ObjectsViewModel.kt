/*
 * Loads a guide by id through a repository built from the web API and the local database, and
 * publishes it in LiveData for the screen to observe. Callers invoke getGuide and observe guide,
 * which may hold null when the repository finds nothing.
 */
package tours.aura.app.ui.objects

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import tours.aura.app.data.Guide
import tours.aura.app.database.AppDatabase
import tours.aura.app.repository.GuideRepository
import tours.aura.app.webservice.GuideWebApi

class ObjectsViewModel(application: Application) : AndroidViewModel(application) {

    val guide: MutableLiveData<Guide> = MutableLiveData()

    var repository: GuideRepository

    init {
        val api = GuideWebApi.create()
        val guideDao = AppDatabase.getInstance(application).guideDao
        repository = GuideRepository(api, guideDao)
    }

    fun getGuide(id: Int) {

        CoroutineScope(Dispatchers.Main).launch {

            // Launched on the main dispatcher because assigning LiveData.value must happen on the
            // main thread. The fetch suspends within this coroutine.
            guide.value = fetchGuide(id)
        }
    }

    private suspend fun fetchGuide(id: Int): Guide? {

        // Delegates to the repository's database lookup for this id.
        return repository.getGuideFromDB(id)
    }
}
