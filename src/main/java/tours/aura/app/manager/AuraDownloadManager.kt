/*
 * Downloads a tour's assets through the platform DownloadManager and keeps a database record of
 * the tour's download state. startService stores the asset list, tour id and callback, marks the
 * record as downloading, enqueues one request per asset that has a local file and registers a
 * completion receiver. Each completion broadcast is matched to an asset by request id, its
 * progress is set from the queried status, and checkIfFinished reports either a percentage or
 * completion through the callback. cancelDownload deletes the record, removes the queued requests
 * and deletes the local files. Each startService call overwrites the shared list, tour id and
 * callback.
 */
package tours.aura.app.manager

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tours.aura.app.data.AuraTour
import tours.aura.app.data.DownloadDao
import tours.aura.app.data.DownloadItem
import tours.aura.app.database.AppDatabase

class AuraDownloadManager(val context: Context) {

    val downloadDao: DownloadDao = AppDatabase.getInstance(context).downloadDao
    /**
     * Set by startService and read by the receiver, checkIfFinished and cancelDownload; an asset's
     * progress becomes 1 on success and -1 on failure.
     */
    var downloadList: List<Asset>? = null
    var tourId: Int? = null
    /**
     * Called with a status code, a status text and a percentage from 0 to 100.
     */
    var updateHandler: ((String, String, Int) -> Unit)? = null
    val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager

    var downloadBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // If the extra is missing, -1 is looked up instead.
            val downloadId: Long = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            val asset = findAssetInLists(downloadId)
            if (asset != null) {
                val query = DownloadManager.Query()
                query.setFilterById(downloadId)
                // Only finished downloads match, so a still-running id gives an empty cursor,
                // leaves progress unchanged and still triggers a progress report.
                query.setFilterByStatus(DownloadManager.STATUS_FAILED or DownloadManager.STATUS_SUCCESSFUL)
                val cursor = downloadManager?.query(query)
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        val columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                        when (cursor.getInt(columnIndex)) {
                            DownloadManager.STATUS_SUCCESSFUL -> asset.progress = 1f
                            // A failed asset stays in the remaining list, so completion is
                            // reported only when every asset with a file has succeeded.
                            DownloadManager.STATUS_FAILED -> asset.progress = -1f
                        }
                    }
                    cursor.close()
                }
                checkIfFinished()
            }
        }
    }

    private fun checkIfFinished() {
        // The total includes assets without a file, so those count as already downloaded in the
        // percentage.
        val size = downloadList?.size ?: 0
        // With no list there is nothing to report, so no callback is made.
        // Assets without a file are never enqueued, so they are not waited for.
        val remaining = downloadList?.filter { it.progress != 1f && it.file != null } ?: return
        if (remaining.isEmpty()) {
            tourId?.let {
                // The record update runs on the IO dispatcher, and the callback below fires
                // without waiting for it.
                CoroutineScope(Dispatchers.IO).launch {
                    downloadDao.getItem(it)?.let { item ->
                        // 2 marks the tour as fully downloaded
                        item.status = 2
                        downloadDao.update(item)
                    }
                }
                val status = "complete"
                val statusText = ""
                val progress = 100
                updateHandler?.invoke(status, statusText, progress)
            }
        } else {
            val statusText = "${remaining.size} assets left"
            val downloaded = size - remaining.size
            // Float division avoids truncating to 0. Example: 10 assets with 3 remaining gives 7 /
            // 10 * 100 = 70. The size is non-zero here because the remaining list is not empty.
            val progress = ((downloaded.toFloat() / size) * 100).toInt()
            updateHandler?.invoke("asset_download", statusText, progress)
        }
    }

    fun findAssetInLists(refId: Long): Asset? {
        // Returns null when there is no list or no asset carries this request id.
        return downloadList?.firstOrNull { it.requestId == refId }
    }

    fun createDownloadUri(asset: Asset): Uri {
        return Uri.parse(asset.url)
    }

    fun startService(
        tour: AuraTour,
        list: List<Asset>,
        statusHandler: (String, String, Int) -> Unit
    ) {
        downloadList = list
        tourId = tour.tourId
        updateHandler = statusHandler
        // Without the download service, nothing is enqueued and the callback is never called.
        if (downloadManager != null) {
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            context.registerReceiver(downloadBroadcastReceiver, filter)
            CoroutineScope(Dispatchers.IO).launch {
                // An existing record is reused. Otherwise a new one is inserted with status 0
                // before it is set to 1 below.
                val item = downloadDao.getItem(tour.tourId) ?: DownloadItem(
                    tour.title,
                    tour.tourId,
                    tour.publisher,
                    0,
                    tour.tourType,
                    tour.guideId,
                    list
                ).also { downloadDao.insert(it) }

                // 1 marks the tour as being downloaded
                item.status = 1
                downloadDao.update(item)
            }

            // Counts only the assets that were actually enqueued.
            var counter = 0
            downloadList?.forEach {
                val local = it.file
                if (local != null) {
                    val uri = createDownloadUri(it)
                    val request = DownloadManager.Request(uri)
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                    request.setAllowedOverRoaming(false)
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    request.setTitle("Downloading ${it.description}")
                    Uri.parse("file://${local.path}")?.let { destination ->
                        request.setDestinationUri(destination)
                        // Storing the request id lets the receiver map the broadcast back to this
                        // asset.
                        it.requestId = downloadManager.enqueue(request)
                        counter += 1
                    }
                }
            }
            val statusText = "$counter assets will be downloaded"
            val statusCode = "starting"
            updateHandler?.invoke(statusCode, statusText, 0)
        }
    }

    fun cancelDownload() {
        // The record is deleted asynchronously on the IO dispatcher.
        tourId?.let {
            CoroutineScope(Dispatchers.IO).launch {
                downloadDao.getItem(it)?.let {
                    downloadDao.delete(it)
                }
            }
        }

        downloadList?.forEach {
            // Called for every asset in the list, whether or not it was enqueued.
            downloadManager?.remove(it.requestId)
            val local = it.file
            if (local != null) {
                delete(local)
            }
        }
    }

    fun delete(file: File) {
        // Does nothing if the file is absent, and the result of the delete is ignored.
        if (file.exists()) file.delete()
    }

    companion object {
        @Volatile
        private var instance: AuraDownloadManager? = null

        /**
         * Double-checked locking: the volatile field makes the instance visible across threads,
         * and the context from the first call is kept.
         */
        fun getInstance(context: Context): AuraDownloadManager {
            instance?.let {
                return it
            }
            synchronized(this) {
                instance?.let { return it }
                val inst = AuraDownloadManager(context)
                instance = inst
                return inst
            }
        }
    }

}
