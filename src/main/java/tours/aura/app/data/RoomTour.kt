/*
 * Room entity holding one tour of a guide in the tours table, with the guide id in fk_id; unlike a
 * section, its item list may be null.
 */
package tours.aura.app.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "tours")
data class RoomTour(
    @PrimaryKey val id: Int,
    @ColumnInfo(name = "fk_id") val guideId: Int,
    val name: String,
    val picture: String?,
    val tourDescription: String?,

    val items: List<ContentListItem>?,
    val introduction: GuideAudio?,
    val tourType: String?,
    val storyteller: Storyteller?,
)
