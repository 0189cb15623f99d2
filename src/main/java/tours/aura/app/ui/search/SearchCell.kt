/*
 * One search list row: a view type, an optional title, an item or an item list.
 */
package tours.aura.app.ui.search

import tours.aura.app.data.GuideSearchData

data class SearchCell(
    val type: Int,
    val title: String?,
    val data: GuideSearchData?,
    val items:  List<GuideSearchData>?
)
