/*
 * Room entity holding one section of a guide in the sections table, with the guide id in fk_id and
 * a list of content items that is never null.
 */
package tours.aura.app.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sections")
data class RoomSection(
    @PrimaryKey val id: Int,
    @ColumnInfo(name = "fk_id") val guideId: Int,
    val order: Int,
    val name: String,
    val picture: String?,
    val sectionDescription: String?,
    val sectionType: String,
    val searchTags: List<String>?,
    val searchPlaceHolder: String?,
    val items: List<ContentListItem>
)
