/*
 * Holds one room of a guide, parsed from JSON, with its order, picture and audio introduction.
 */
package tours.aura.app.data

import com.google.gson.annotations.SerializedName

/**
 * Gson fills roomDescription from the JSON key description.
 */
data class GuideRoom(
    val id: Int,
    val order: Int,
    val name: String,
    val picture: String?,
    @SerializedName("description")
    val roomDescription: String?,
    val introduction: GuideAudio?,
    val storyteller: Storyteller?
)
