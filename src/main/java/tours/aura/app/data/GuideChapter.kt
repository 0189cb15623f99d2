/*
 * Holds one guide chapter as Gson reads it, filling chapterDescription from the JSON key
 * "description"; only id and name are declared non-null.
 */
package tours.aura.app.data

import com.google.gson.annotations.SerializedName

data class GuideChapter (
    val id: Int,
    val name: String,
    val picture: String?,
    @SerializedName("description")
    val chapterDescription: String?,
    val introduction: GuideAudio?,
    val relatedContent: RelatedContent?,
    val storyteller: Storyteller?
)
