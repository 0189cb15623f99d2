/*
 * Room entity for the "rooms" table, linked to its floor through `floorId`.
 */
package tours.aura.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "rooms")
data class DbRoom (
    @PrimaryKey val id: Int,
    val floorId: Int,
    val order: Int,
    val name: String,
    val picture: String?,
    val roomDescription: String?,
    val storyteller: Storyteller?,
    val introduction: GuideAudio?
)
