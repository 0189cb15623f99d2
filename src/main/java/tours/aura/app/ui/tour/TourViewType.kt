/*
 * Maps integer view-type ids back to tour row kinds for building screen rows.
 */
package tours.aura.app.ui.tour

enum class TourViewType(val id: Int) {
    TOUR_HEADER(1),
    TOUR_DESC(2),
    TOUR_INFO(3),
    TOUR_TRACK(4);

    companion object {
        fun getType(viewType: Int): TourViewType {
            // Any id not matched, such as 99, falls back to TOUR_TRACK.
            return when(viewType) {
                TOUR_HEADER.id -> TOUR_HEADER
                TOUR_INFO.id -> TOUR_INFO
                TOUR_DESC.id -> TOUR_DESC
                else -> TOUR_TRACK
            }
        }
    }
}
