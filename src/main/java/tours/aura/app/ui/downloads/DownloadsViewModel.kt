/*
 * Gives the downloads screen the downloaded-item list as LiveData. It builds a DownloadRepository
 * on the database's download DAO once, in init. Each read of downloads is passed straight to that
 * repository.
 */
package tours.aura.app.ui.downloads

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import tours.aura.app.data.DownloadItem
import tours.aura.app.database.AppDatabase
import tours.aura.app.repository.DownloadRepository

class DownloadsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: DownloadRepository

    val downloads : LiveData<List<DownloadItem>>
        get() = repository.downloads

    init {
        val downloadDao = AppDatabase.getInstance(application).downloadDao
        repository = DownloadRepository(downloadDao)
    }

}
