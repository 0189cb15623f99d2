/*
 * Tracks one listening session at a time and reports it to AuraAnalytics when it ends.
 * startChapter picks the content, playerStartedPlaying and playerStopedPlaying bracket each
 * stretch of playback, and finishChapter logs the totals and then clears the session. All of these
 * calls share the mutable fields of the instance that getInstance returns.
 */
package tours.aura.app.manager

import android.content.Context
import java.util.Date
import kotlin.math.roundToLong

data class AuraPlayerAnalytics(val context: Context,
                         var isPlaying: Boolean = false,
                         var roomId: Int? = null,
                         var objectId: Int? = null,
                         var collectionId: Int? = null,
                         var tourId: Int? = null,
                         var chapterId: Int? = null,
                         var startTime: Long? = null,
                         var startChapterDate: Date? = null,
                         var listenDuration: Float = 0f,
                         var totalDuration: Float = 0f,
                         var fromReferer: String = "",
                         var refId: Int = 0,
                         val guideId: Int = 0) {

    /**
     * Only the first id, in the order chapter, object, collection, room, that is non-null and
     * differs from the stored one closes the current session and is stored; any other ids passed
     * in the same call are dropped.
     */
    fun startChapter(
        chapterId: Int? = null,
        tourId: Int?,
        objectId: Int? = null,
        collectionId:
        Int? = null, roomId: Int? = null,
        refererId: Int,
        refererType: String
    ) {
        if (chapterId != null && this.chapterId != chapterId) {
            finishChapter()
            this.chapterId = chapterId
        } else if (objectId != null && this.objectId != objectId) {
            finishChapter()
            this.objectId = objectId
        } else if (collectionId != null && this.collectionId != collectionId) {
            finishChapter()
            this.collectionId = collectionId
        } else if (roomId != null && this.roomId != roomId) {
            finishChapter()
            this.roomId = roomId
        }

        // These assignments come after finishChapter, so the closed session is logged with its old
        // tour and referer; they are overwritten on every call.
        this.tourId = tourId
        fromReferer = refererType
        refId = refererId
    }

    fun playerStartedPlaying() {
        startTime = Date().time
        isPlaying = true
        // The start date marks the first play of the session and is kept through pauses until
        // finishChapter clears it.
        if (startChapterDate == null) {
            startChapterDate = Date()
        }

    }

    fun playerStopedPlaying() {
        isPlaying = false
        val finishTime = Date().time
        // The elapsed milliseconds are added; for example, a start at 1000 and a stop at 4500 add
        // 3500. A stop with no pending start adds nothing.
        startTime?.let {
            listenDuration += (finishTime - it).toFloat()
        }
        startTime = null
    }

    fun finishChapter() {
        val chId = chapterId ?: 0
        val ojId = objectId ?: 0
        val rId = roomId ?: 0
        val cId = collectionId ?: 0

        // Ids that are null, zero or negative count as absent; when none is present, nothing is
        // logged and no field is reset.
        if (chId > 0 || ojId > 0 || rId > 0 || cId > 0) {
            if (isPlaying) {
                playerStopedPlaying()
            }

            // No event is sent unless playback started in this session, but the fields below are
            // cleared either way.
            startChapterDate?.let {
                val sDate = toAnalyticsFormat(it)
                val duration = listenDuration.roundToLong()
                val total = totalDuration.roundToLong()

                val extra = mutableMapOf<String, Any>("listenDuration" to duration, "totalDuration" to total, "listenStarted" to sDate)
                val type: AuraAnalyticsEventType
                val contentId: Int
                // The event names one content item, chosen in the order chapter, object, room,
                // collection.
                if (chId > 0) {
                    type = AuraAnalyticsEventType.chapterListen
                    contentId = chId
                    extra += "chapterId" to chId
                } else if (ojId > 0) {
                    type = AuraAnalyticsEventType.objectListen
                    contentId = ojId
                    extra += "objectId" to ojId
                } else if (rId > 0) {
                    type = AuraAnalyticsEventType.roomListen
                    contentId = rId
                    extra += "roomId" to rId
                } else if (cId > 0) {
                    type = AuraAnalyticsEventType.collectionListen
                    contentId = cId
                    extra += "collectionId" to cId
                } else {
                    contentId = 0
                    type = AuraAnalyticsEventType.chapterListen
                }

                tourId?.let {
                    extra += "tourId" to it
                }
                AuraAnalytics.getInstance(context = context).logEvent(type, guideId = guideId, contentId = contentId, fromReferer = fromReferer, refId= refId, eventExtra = extra)
            }

            tourId = null
            startChapterDate = null
            chapterId = null
            objectId = null
            collectionId = null
            roomId = null
            listenDuration  = 0f
            startTime = null
            totalDuration = 0f
            fromReferer = ""
            refId = 0
        }
    }

    companion object {
        @Volatile
        private var instance: AuraPlayerAnalytics? = null
        /**
         * The context from the first call is kept in the shared instance, and contexts passed
         * later are ignored.
         */
        fun getInstance(context: Context): AuraPlayerAnalytics {
            return if (instance != null) {
                instance!!
            } else {
                synchronized(this) {
                    instance = AuraPlayerAnalytics(context = context)
                    instance!!
                }
            }
        }
    }
}
