/*
 * Looks up a guide by id through GuideRepository and publishes the result in a LiveData. getGuide
 * launches a coroutine on the main dispatcher, awaits the repository's database lookup and assigns
 * what it returns to guide.
 */
package tours.aura.app.ui.floorplan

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

class FloorPlanViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Built from a web API client and the database's guideDao, though only the database lookup is
     * used here.
     */
    var repository: GuideRepository =
        GuideRepository(
            GuideWebApi.create(),
            AppDatabase.getInstance(application).guideDao
        )

    /**
     * fetchGuide returns a nullable Guide, so this may be set to null.
     */
    val guide = MutableLiveData<Guide>()

    fun getGuide(id:Int) {
        CoroutineScope(Dispatchers.Main).launch {
            guide.value = fetchGuide(id)
        }
    }

    private suspend fun fetchGuide(id:Int) : Guide? {
        return repository.getGuideFromDB(id)
    }
}
