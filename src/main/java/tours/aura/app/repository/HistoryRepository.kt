/*
 * Holds the DAO's live history list, newest first, requested once at construction.
 */
package tours.aura.app.repository

import androidx.lifecycle.LiveData
import tours.aura.app.data.History
import tours.aura.app.data.HistoryDao

class HistoryRepository(historyDao: HistoryDao) {
    val history: LiveData<List<History>> = historyDao.getHistory()
}
