/*
 * Ids for menu rows that start another activity instead of navigating.
 */
package tours.aura.app

enum class MenuNavigation(val id: Int) {
    HELP(1),
    LEGAL(2)
}
