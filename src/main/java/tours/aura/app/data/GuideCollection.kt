/*
 * Holds one collection as Gson reads it, filling collectionDescription from JSON "description" and
 * keeping totalItemCount apart from the nullable items list.
 */
package tours.aura.app.data

import com.google.gson.annotations.SerializedName

data class GuideCollection (
    val id: Int,
    val name: String,
    val picture: String?,
    @SerializedName("description")
    val collectionDescription: String?,
    val totalItemCount: Int,
    val items: List<ContentListItem>?,
    val introduction: GuideAudio?,
    val storyteller: Storyteller?
)
