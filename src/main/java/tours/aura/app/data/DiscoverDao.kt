/*
 * Room access for discover entries and museums: both inserts replace any row sharing a primary
 * key, and deleteMuseums clears the whole museum table.
 */
package tours.aura.app.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface DiscoverDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: RoomDiscover)

    @Delete
    fun delete(item: RoomDiscover)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMuseum(item: RoomMuseum)

    @Query("DELETE FROM museum")
    fun deleteMuseums()

    /**
     * Returns entries sorted ascending by their order column, read inside one transaction.
     */
    @Transaction
    @Query("SELECT * FROM room_discover ORDER BY `order` ASC")
    suspend fun getDiscover(): Array<RoomDiscoverWithMuseum>
}
