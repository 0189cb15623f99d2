/*
 * Defines one museum row in the museum table, keyed by museumId.
 */
package tours.aura.app.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * discoverId maps to the column named id and defaults to 1, so museums built without it share that
 * value.
 */
@Entity(tableName = "museum")
data class RoomMuseum(
    @PrimaryKey val museumId: Int,
    @ColumnInfo(name = "id") val discoverId: Int = 1,
    val order: Int,
    val name: String,
    val picture: String?,
    val type: String,
    val onDisplay: Boolean,
    val toursCount: Int,
    val objectsCount: Int,
    val coordinates: Coordinates?,
    val hasBeacons: Boolean = false,
    val languages: List<String>?
)
