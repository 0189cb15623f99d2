/*
 * home emits a loading state, then the first stored discover if there is one, then the API's
 * discover or its error. Nothing in home writes the API result back, so a caller must pass the
 * discover to save for a later start to show it.
 */
package tours.aura.app.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tours.aura.app.data.Discover
import tours.aura.app.data.DiscoverDao
import tours.aura.app.data.appData
import tours.aura.app.data.roomData
import tours.aura.app.webservice.GuideWebApi
import tours.aura.app.webservice.ResponseHandler
import tours.aura.app.webservice.Result

/**
 * The stored discover is shown first, marked as not from the network, then the API's.
 */
class HomeRepository(private val api: GuideWebApi, private val discoverDao: DiscoverDao) {

    val home: LiveData<Result<Discover>> = liveData {
        emit(Result.loading(null, false))
        discoverDao.getDiscover().firstOrNull()?.let { emit(Result.success(it.appData(), false)) }
        try {
            emit(ResponseHandler.handleSuccess(api.getDiscovery()))
        } catch (e: Exception) {
            emit(ResponseHandler.handleException<Discover>(e))
        }
    }

    /**
     * Replaces the stored discover and its museums, off the main thread.
     */
    fun save(discover: Discover) {
        CoroutineScope(Dispatchers.IO).launch {
            // Museums are deleted before the new ones go in, so a museum dropped from the API
            // leaves no row behind. The discover row itself is not deleted first.
            discoverDao.deleteMuseums()
            discoverDao.insert(discover.roomData(Date()))
            discover.items.forEach { discoverDao.insertMuseum(it.roomData()) }
        }
    }
}
