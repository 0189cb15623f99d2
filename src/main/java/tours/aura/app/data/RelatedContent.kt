package tours.aura.app.data

/**
 * Where a chapter's content stands.
 */
data class RelatedContent(
    val roomName: String?,
    val floorName: String?,
    val placeName: String?,
    val buildingName: String?
)
