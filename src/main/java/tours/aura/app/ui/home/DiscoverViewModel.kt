/*
 * Exposes the home Discover result as LiveData that comes straight from a HomeRepository. The
 * repository is built at construction from the web API client and the discover DAO of the app-wide
 * database instance.
 */
package tours.aura.app.ui.home

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import tours.aura.app.data.Discover
import tours.aura.app.database.AppDatabase
import tours.aura.app.repository.HomeRepository
import tours.aura.app.webservice.GuideWebApi
import tours.aura.app.webservice.Result

class DiscoverViewModel(application: Application) : AndroidViewModel(application) {

    private val discoverDao = AppDatabase.getInstance(application).discoverDao

    val repository: HomeRepository

    val home: LiveData<Result<Discover>>
        get() = repository.home

    init {
        repository = HomeRepository(
            GuideWebApi.create(),
            discoverDao
        )
    }
}
