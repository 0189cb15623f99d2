/*
 * A geographic point given as a latitude and a longitude.
 */
package tours.aura.app.data

data class Coordinates(val latitude: Double, val longitude: Double)
