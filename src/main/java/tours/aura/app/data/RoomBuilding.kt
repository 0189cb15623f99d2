/*
 * Room entity for a building row in the buildings table, linked to its guide by guideId.
 */
package tours.aura.app.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * Deleting a guide, or changing its id, deletes or rewrites the buildings that point to it.
 */
@Entity(tableName = "buildings", foreignKeys = [ForeignKey(
    entity = RoomGuide::class,
    parentColumns = ["id"],
    childColumns = ["guideId"],
    onDelete = ForeignKey.CASCADE,
    onUpdate = ForeignKey.CASCADE
)])
data class RoomBuilding(
    @PrimaryKey val id: Int,
    val guideId: Int,
    val order: Int,
    val name: String
)
