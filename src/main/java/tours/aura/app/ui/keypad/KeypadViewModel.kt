/*
 * Loads a guide from the local database and looks up its exhibits by numeric code, publishing each
 * outcome on results. getGuide runs asynchronously in viewModelScope. searchKeypad runs
 * synchronously and uses setValue, so it must be called on the main thread.
 */
package tours.aura.app.ui.keypad

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

import tours.aura.app.data.Guide
import tours.aura.app.data.GuideObject
import tours.aura.app.database.AppDatabase
import tours.aura.app.repository.GuideRepository
import tours.aura.app.webservice.GuideWebApi

class KeypadViewModel(application: Application) : AndroidViewModel(application) {

    val repository: GuideRepository =
        GuideRepository(
            GuideWebApi.create(),
            AppDatabase.getInstance(application).guideDao
        )

    val guide = MutableLiveData<Guide>()
    fun getGuide(id: Int) {
        viewModelScope.launch {
            // A guide missing from the database sets null here.
            guide.value = fetchGuide(id)
        }
    }

    private suspend fun fetchGuide(id: Int): Guide? {
        return repository.getGuideFromDB(id)
    }

    val results = MutableLiveData<KeypadResult>()

    fun searchKeypad(guide: Guide?, code: String) {
        // The passed guide only gates the search; objects come from the repository's current guide.
        val number = code.toIntOrNull()
        val searchResult:GuideObject? =  if(guide != null) {
            // Only the first object with a matching code is returned, so duplicate codes resolve
            // to whichever comes first.
            repository.getGuide()?.objects?.firstOrNull()  {
                it.code == number
            }
        } else {
            null
        }

        if(searchResult != null ) {
            results.value = KeypadResult(SearchStatus.found,searchResult)
        } else {
            // No guide, no repository guide, or no matching code all report empty.
            results.value = KeypadResult(SearchStatus.empty, null)
        }
    }

}
