/*
 * Holds a latitude and a longitude, both defaulting to zero.
 */
package tours.aura.app.manager

data class AnalyticsLocation(
    val latitude: Double = 0.0,
    val longitude: Double = 0.0
)
