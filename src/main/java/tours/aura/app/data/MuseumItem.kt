package tours.aura.app.data

/**
 * A museum listed on the Discover screen; each language opens its own guide.
 */
data class MuseumItem(
    val id: Int,
    val order: Int,
    val name: String,
    val picture: String?,
    val type: String,
    val onDisplay: Boolean,
    val toursCount: Int,
    val objectsCount: Int,
    val coordinates: Coordinates?,
    val hasBeacons: Boolean,
    val languages: List<MuseumLanguage>
)
