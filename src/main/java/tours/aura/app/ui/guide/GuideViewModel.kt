/*
 * Gives guide screens a view model that builds a GuideRepository from the web API and the app
 * database's guide DAO at construction. One getGuide overload returns a guide straight from the
 * repository; the other returns LiveData carrying a Result for a given guide id.
 */
package tours.aura.app.ui.guide

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import tours.aura.app.data.Guide
import tours.aura.app.database.AppDatabase
import tours.aura.app.repository.GuideRepository
import tours.aura.app.webservice.GuideWebApi
import tours.aura.app.webservice.Result

class GuideViewModel(application: Application) : AndroidViewModel(application) {

    var repository: GuideRepository

    init {
        val api = GuideWebApi.create()
        val guideDao = AppDatabase.getInstance(application).guideDao
        repository = GuideRepository(api, guideDao)
    }

    fun getGuide(): Guide? {

        return repository.getGuide()

    }

    fun getGuide(guideId: Int): LiveData<Result<Guide>> {

        return repository.getGuide(guideId)
    }
}
