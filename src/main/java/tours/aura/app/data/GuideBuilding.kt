package tours.aura.app.data

/**
 * Data model for a building of a guide, with its floors.
 */

data class GuideBuilding (
    val id: Int,
    val order: Int,
    val name: String,
    val floors: List<GuideFloor>?
)
