package tours.aura.app.data

/**
 * The chapters told about one object, shown as its other tracks.
 */
data class ObjectSection(
    val id: Int,
    val name: String,
    val items: List<GuideChapter>?
)
