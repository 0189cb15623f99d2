/*
 * App-side discover screen data, holding its museum items directly.
 */
package tours.aura.app.data

data class Discover(
    val searchPlaceHolder: String? = null,
    val searchTrends: List<String>? = null,
    val items: List<MuseumItem>
)
