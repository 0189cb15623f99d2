/*
 * Pairs a beacon's major and minor numbers with an integer distanceToKnow value.
 */
package tours.aura.app.data

data class Beacon(val major: Int, val minor: Int, val distanceToKnow: Int)
