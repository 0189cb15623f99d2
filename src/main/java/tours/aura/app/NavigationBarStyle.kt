/*
 * Toolbar look: LIGHT is transparent with a white icon, and DARK is coloured.
 */
package tours.aura.app

enum class NavigationBarStyle { LIGHT, DARK }
