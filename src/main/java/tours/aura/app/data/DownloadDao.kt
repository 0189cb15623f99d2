/*
 * Room access for the downloads table: an observable LiveData list of non-temp downloads, plus
 * lookup by id, replacing insert, delete and update.
 */
package tours.aura.app.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface DownloadDao {

    /**
     * With no wildcards, LIKE excludes only the type 'temp', though SQLite ignores ASCII case.
     */
    @Query("SELECT * FROM downloads WHERE type NOT LIKE 'temp'")
    fun getDownloads(): LiveData<List<DownloadItem>>

    @Query("SELECT * FROM downloads WHERE id = :id LIMIT 1")
    fun getItem(id: Int): DownloadItem?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: DownloadItem)

    @Delete
    fun delete(item: DownloadItem)

    @Update
    fun update(item: DownloadItem)
}
