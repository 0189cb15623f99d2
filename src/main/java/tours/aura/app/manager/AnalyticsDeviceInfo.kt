/*
 * Pairs a device identifier with its device type for analytics.
 */
package tours.aura.app.manager

data class AnalyticsDeviceInfo(
    val deviceId: String,
    val deviceType: String
)
