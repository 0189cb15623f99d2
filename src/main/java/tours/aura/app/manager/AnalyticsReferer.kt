/*
 * Pairs a referer type with the numeric id of that referer.
 */
package tours.aura.app.manager

data class AnalyticsReferer(
    val refererType: String,
    val refererId: Int
)
