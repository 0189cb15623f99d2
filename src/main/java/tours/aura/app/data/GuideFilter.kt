/*
 * Pairs an optional filter kind and its text with a numeric filter id.
 */
package tours.aura.app.data

data class GuideFilter (
    val filterType: GuideFilterType?,
    val text: String?,
    val filterId: Int
)
