/*
 * Room entity for discover data: the last fetch time, a search placeholder and search trends; id
 * defaults to 1, so rows built without an id share that key.
 */
package tours.aura.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "room_discover")
data class RoomDiscover(@PrimaryKey val id: Int = 1,
                        val lastFetchDate: Date,
                        val searchPlaceHolder: String?,
                        val searchTrends: List<String>?,
                        val order: Int = 0)
