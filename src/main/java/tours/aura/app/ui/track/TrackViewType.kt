/*
 * Kinds of row, each with an int id that getType maps back to its kind.
 */
package tours.aura.app.ui.track

enum class TrackViewType(val id: Int) {
    TRACK_HEADER(1),
    TRACK_PLAYER(2),
    TRACK_DESC(3),
    TRACK_INFO(4),
    TRACK_SECTION(5),
    TRACK_OTHER(6);

    companion object {
        /**
         * Unknown ids map to TRACK_PLAYER.
         */
        fun getType(viewType: Int): TrackViewType = values().firstOrNull { it.id == viewType } ?: TRACK_PLAYER
    }
}
