package tours.aura.app.data

/**
 * items may be null as well as empty; callers must handle both.
 */
data class RoomTour(
    val id: Int,
    val guideId: Int,
    val name: String,
    val picture: String?,
    val tourDescription: String?,

    val items: List<ContentListItem>?,
    val introduction: GuideAudio?,
    val tourType: String?,
    val storyteller: Storyteller?,
)
