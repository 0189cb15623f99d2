/*
 * Analytics content record; text fields default empty, durations default to zero.
 */
package tours.aura.app.manager

data class AnalyticsContent(
    val id: Int,
    val guideId: Int,
    val listenStarted: String = "",
    val duration: Float = 0.0f,
    val totalDuration: Float = 0.0f,
    val searchKeyword: String = ""
)
