package tours.aura.app.data

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

@Entity(foreignKeys = [ForeignKey(
    entity = RoomTourGuide::class,
    parentColumns = ["id"],
    childColumns = ["guideId"],
    onDelete = ForeignKey.CASCADE,
    onUpdate = ForeignKey.CASCADE
)])
data class RoomChapter(
    @PrimaryKey val id: Int,
    val guideId: Int,
    val name: String,
    val picture: String?,
    val chapterDescription: String?,
              @Embedded
    val introduction: GuideAudio?,
              @Embedded
    val storyteller: Storyteller?,
              @Embedded
    val relatedContent: RelatedContent?
)
