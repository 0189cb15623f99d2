/*
 * States for SearchAdapter; the fragment sets INITIAL whenever it builds the adapter.
 */
package tours.aura.app.ui.search

enum class SearchState {
    INITIAL,
    SEARCHING,
    SHOWING
}
