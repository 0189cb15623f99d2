/*
 * Groups search hits under a title, and either the title or the list of hits may be null.
 */
package tours.aura.app.data

data class GuideSearchSection(
    val title: String?,
    val data: List<GuideSearchData>?
)
