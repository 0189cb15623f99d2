/*
 * Plain data holder for a storyteller, referenced by content objects and tours.
 */
package tours.aura.app.data

data class Storyteller(
    val id: Int,
    val name: String,
    val picture: String?,
    val username: String,
    val verified: Boolean
)
