package tours.aura.app.data

/**
 * Unlike RoomTour, items is non-null here; an empty list means no entries.
 */
data class RoomSection(
    val id: Int,
    val guideId: Int,
    val order: Int,
    val name: String,
    val picture: String?,
    val sectionDescription: String?,
    val sectionType: String,
    val searchTags: List<String>?,
    val searchPlaceHolder: String?,
    val items: List<ContentListItem>
)
