/*
 * Both record methods build an identical History row, dated now by its default value, and hand it
 * to one private writer.
 */
package tours.aura.app.manager

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tours.aura.app.data.History
import tours.aura.app.database.AppDatabase

/**
 * Stores visited tours and tracks; without a context nothing is recorded.
 */
class HistoryManager(val context: Context?) {

    fun recordTourVisit(id: Int, name: String, picture: String, type: String, guideId: Int) =
        record(History(id, name, picture, type, guideId))

    fun recordTrackVisit(id: Int, name: String, picture: String, type: String, guideId: Int) =
        record(History(id, name, picture, type, guideId))

    private fun record(item: History) {
        // A null context returns before any database is opened. Otherwise the insert runs on an IO
        // coroutine, and the caller does not wait for it.
        val dao = context?.let { AppDatabase.getInstance(it).historyDao } ?: return
        CoroutineScope(Dispatchers.IO).launch { dao.insert(item) }
    }
}
