/*
 * One drawer row: its title, target id, and whether it is shown as enabled.
 */
package tours.aura.app

data class MenuNavigationItem(
    val title: String,
    val navId: Int,
    val enabled: Boolean
)
