package tours.aura.app.data

/**
 * One language of a museum and the guide that holds it.
 */
data class MuseumLanguage(
    val museumId: Int,
    val langCode: String,
    val guideId: Int = museumId
) {
    val language: String
        get() = langCode
}
