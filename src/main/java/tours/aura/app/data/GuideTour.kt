package tours.aura.app.data

import com.google.gson.annotations.SerializedName

/**
 * Data model for a tour or theme of a guide; tourType tells the two apart.
 */
data class GuideTour(
    val id: Int,
    val name: String,
    val picture: String?,
    @SerializedName("description")
    val tourDescription: String?,
    val tourType: String?,
    val introduction: GuideAudio?,
    val items: List<ContentListItem>?,
    val storyteller: Storyteller?
)
