/*
 * Room entity holding one content object of a guide as a row in the contentObjects table. It is
 * keyed by id and linked to its guide through the fk_id column.
 */
package tours.aura.app.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room can store the list, Storyteller and GuideAudio fields only through type converters.
 */
@Entity(tableName = "contentObjects")
data class RoomObject(
    @PrimaryKey val id: Int,
    @ColumnInfo(name = "fk_id") val guideId: Int,
    val name: String,
    val picture: String?,
    val objectDescription: String?,
    val code: Int,
    val roomName: String?,
    val floorName: String?,
    val collection: String?,
    val tags: List<String>?,
    val storyteller: Storyteller?,
    val introduction: GuideAudio?,
    val onDisplay: Boolean,
    val major: Int,
    val minor: Int,
    val distanceToShow: Int?
)
