/*
 * Holds one guide object parsed from JSON: its place, tags, audio introduction, storyteller,
 * section and beacon.
 */
package tours.aura.app.data

import com.google.gson.annotations.SerializedName

/**
 * Gson reads objectDescription from the JSON key description, and only section can be left out
 * when the class is built in Kotlin.
 */
data class GuideObject(
    val id: Int,
    val name: String,
    val picture: String?,
    @SerializedName("description")
    val objectDescription: String?,
    val code: Int,
    val roomName: String?,
    val floorName: String?,
    val collection: String?,
    val tags: List<String>?,
    val introduction: GuideAudio?,
    val storyteller: Storyteller?,

    val onDisplay: Boolean,

    val section: ObjectSection? = null,
    val beacon: Beacon?
)
