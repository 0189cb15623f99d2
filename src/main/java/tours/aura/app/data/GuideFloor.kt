/*
 * Holds one floor with its sort order, name and optional list of rooms.
 */
package tours.aura.app.data

data class GuideFloor (
    val id: Int,
    val order: Int,
    val name: String,
    val rooms: List<GuideRoom>?,
)
