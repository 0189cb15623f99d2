/*
 * Search outcomes; clear tells the fragment to empty its input field.
 */
package tours.aura.app.ui.keypad

enum class SearchStatus {
    empty,
    found,
    clear
}
