/*
 * Room entity for a floor, stored in the places table and linked to its building by buildingId.
 */
package tours.aura.app.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * Deleting a building, or changing its id, deletes or rewrites its floors.
 */
@Entity(tableName = "places", foreignKeys = [ForeignKey(
    entity = RoomBuilding::class,
    parentColumns = ["id"],
    childColumns = ["buildingId"],
    onDelete = ForeignKey.CASCADE,
    onUpdate = ForeignKey.CASCADE
)])
data class RoomFloor(
    @PrimaryKey val id: Int,
    val buildingId: Int,
    val order: Int,
    val name: String
)
