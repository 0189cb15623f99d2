/*
 * Holds the live download list the DAO returns, requested once when the repository is built.
 */
package tours.aura.app.repository

import androidx.lifecycle.LiveData
import tours.aura.app.data.DownloadDao
import tours.aura.app.data.DownloadItem

class DownloadRepository(downloadDao: DownloadDao) {
    val downloads: LiveData<List<DownloadItem>> = downloadDao.getDownloads()
}
