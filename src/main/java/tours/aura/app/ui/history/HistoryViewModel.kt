/*
 * Exposes the saved history as LiveData. It builds a HistoryRepository over the app database's
 * history DAO once, at construction, and the history getter then returns that repository's
 * LiveData.
 */
package tours.aura.app.ui.history

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import tours.aura.app.data.History
import tours.aura.app.database.AppDatabase
import tours.aura.app.repository.HistoryRepository

class HistoryViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: HistoryRepository

    init {
        val history = AppDatabase.getInstance(application).historyDao
        repository = HistoryRepository(history)
    }

    val history: LiveData<List<History>>
        get() = repository.history
}
