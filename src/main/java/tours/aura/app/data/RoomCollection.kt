package tours.aura.app.data

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

/**
 * guideId holds a RoomGuide id, so deleting a guide deletes its collections.
 */
@Entity(tableName = "collections", foreignKeys = [ForeignKey(
    entity = RoomGuide::class,
    parentColumns = ["id"],
    childColumns = ["fk_id"],
    onDelete = ForeignKey.CASCADE,
    onUpdate = ForeignKey.CASCADE
)])
/**
 * items is kept in one column through AppTypeConverters.
 */
data class RoomCollection(
    @PrimaryKey val id: Int,
    @ColumnInfo(name = "fk_id") val guideId: Int,
    val name: String,
    val picture: String?,
    val collectionDescription: String?,
    val totalItemCount: Int,
                @TypeConverters(AppTypeConverters::class)
    val items: List<ContentListItem>?,
              @Embedded(prefix = "introduction_")
    val introduction: GuideAudio?,
              @Embedded(prefix = "storyteller_")
    val storyteller: Storyteller?
)
