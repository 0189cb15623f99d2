/*
 * Holds one search hit that names its guide by guideId and guideName.
 */
package tours.aura.app.data

data class GuideSearchData(
    val id: Int,
    val name: String,
    val picture: String?,
    val description: String,
    val guideId: Int,
    val guideName: String,
    val type: String
)
