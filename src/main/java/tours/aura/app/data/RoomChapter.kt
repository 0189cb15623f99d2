/*
 * Room entity for a chapter of a guide, with optional introduction audio, storyteller and related
 * content flattened into the chapter's own columns.
 */
package tours.aura.app.data

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

@Entity(tableName = "chapters", foreignKeys = [ForeignKey(
    entity = RoomGuide::class,
    parentColumns = ["id"],
    childColumns = ["fk_id"],
    onDelete = ForeignKey.CASCADE,
    onUpdate = ForeignKey.CASCADE
)])
/**
 * The guide id lives in column fk_id; the introduction_ and storyteller_ prefixes keep those two
 * objects' columns apart, and Room reads an embedded field as null when all its columns are null.
 */
data class RoomChapter(
    @PrimaryKey val id: Int,
    @ColumnInfo(name = "fk_id") val guideId: Int,
    val name: String,
    val picture: String?,
    val chapterDescription: String?,
              @Embedded(prefix = "introduction_")
    val introduction: GuideAudio?,
              @Embedded(prefix = "storyteller_")
    val storyteller: Storyteller?,
              @Embedded
    val relatedContent: RelatedContent?
)
