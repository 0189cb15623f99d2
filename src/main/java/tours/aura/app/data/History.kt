package tours.aura.app.data

import androidx.room.Entity

/**
 * A visited tour or track; a new visit of the same item replaces the row.
 */
@Entity(tableName = "history", primaryKeys = ["id", "type"])
data class History(
    val id: Int,
    val name: String,
    val picture: String?,
    val type: String,
    val guideId: Int,
    val date: Long = System.currentTimeMillis()
)
