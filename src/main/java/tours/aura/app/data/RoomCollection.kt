package tours.aura.app.data

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

/**
 * guideId holds a RoomMuseum id, so deleting a museum deletes its collections.
 */
@Entity(foreignKeys = [ForeignKey(
    entity = RoomMuseum::class,
    parentColumns = ["id"],
    childColumns = ["guideId"],
    onDelete = ForeignKey.CASCADE,
    onUpdate = ForeignKey.CASCADE
)])
/**
 * items is kept in one column through MuseumItemConverter.
 */
data class RoomCollection(
    @PrimaryKey val id: Int,
    val guideId: Int,
    val name: String,
    val picture: String?,
    val collectionDescription: String?,
    val totalItemCount: Int,
                @TypeConverters(MuseumItemConverter::class)
    val items: List<ContentListItem>?,
              @Embedded
    val introduction: GuideAudio?,
              @Embedded
    val storyteller: Storyteller?
)
