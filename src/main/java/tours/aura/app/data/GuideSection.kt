/*
 * Holds one guide section parsed from JSON, with its search tags, placeholder and content items.
 */
package tours.aura.app.data

import com.google.gson.annotations.SerializedName

/**
 * Gson reads sectionDescription from the key description, and items is typed non-null while
 * searchTags may be null.
 */
data class GuideSection(
    val id: Int,
    val order: Int,
    val name: String,
    val picture: String?,
    @SerializedName("description")
    val sectionDescription: String?,
    val sectionType: String,
    val searchTags: List<String>?,
    val searchPlaceHolder: String?,
    val items: List<ContentListItem>
)
