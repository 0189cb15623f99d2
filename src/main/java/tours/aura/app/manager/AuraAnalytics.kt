/*
 * Turns one app event into a JSON body with content, device, location, referer and extra parts.
 * The body is built from the caller's ids and an optional map of extra values. toAnalyticsFormat
 * gives a timestamp as a UTC string with milliseconds.
 */
package tours.aura.app.manager

import android.content.Context
import android.provider.Settings
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import tours.aura.app.webservice.LoggingApi

/**
 * Posts the app's own events to the log API, off the main thread; a failed post is dropped.
 */
class AuraAnalytics(val context: Context) {

    /**
     * eventExtra is sent whole under extra, and its listenStarted, listenDuration and
     * totalDuration keys are also copied into the content part. A listenDuration of 12 (an Int)
     * becomes 12.0f. A missing or non-numeric duration becomes 0f, and a missing or non-string
     * listenStarted becomes an empty string.
     */
    fun logEvent(
        type: AuraAnalyticsEventType,
        guideId: Int,
        contentId: Int,
        fromReferer: String,
        refId: Int = 0,
        eventExtra: Map<String, Any> = emptyMap()
    ) {
        val gson = Gson()
        // A null ANDROID_ID becomes an empty device id, so the event is still built and sent.
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val event = JsonObject()
        event.addProperty("eventType", type.name)
        event.add("content", gson.toJsonTree(AnalyticsContent(contentId, guideId,
            listenStarted = eventExtra["listenStarted"] as? String ?: "",
            duration = (eventExtra["listenDuration"] as? Number)?.toFloat() ?: 0f,
            totalDuration = (eventExtra["totalDuration"] as? Number)?.toFloat() ?: 0f)))
        event.add("device", gson.toJsonTree(AnalyticsDeviceInfo(deviceId, "android")))
        // AnalyticsLocation is built with no arguments, so no position is read here.
        event.add("location", gson.toJsonTree(AnalyticsLocation()))
        event.add("referer", gson.toJsonTree(AnalyticsReferer(fromReferer, refId)))
        event.add("extra", gson.toJsonTree(eventExtra))
        // The body is serialized on the caller's thread; only the network call moves to the IO
        // dispatcher.
        val body = event.toString().toRequestBody("application/json".toMediaTypeOrNull())
        // Each call makes a new scope tied to no lifecycle, so the post can outlive the screen
        // that logged the event.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                LoggingApi.create().logEvent(body)
            } catch (e: Exception) {
                // dropped
            }
        }
    }

    companion object {
        /**
         * The application context is kept, so an activity passed in is never held; each call
         * builds a new instance.
         */
        fun getInstance(context: Context) = AuraAnalytics(context.applicationContext)
    }
}

/**
 * ISO 8601 in UTC, as the log API reads dates.
 */
fun toAnalyticsFormat(date: Date): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)
