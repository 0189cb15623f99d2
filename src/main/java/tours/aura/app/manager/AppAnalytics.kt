/*
 * Reports user activity through static helpers that write to the shared firebaseAnalytics
 * instance. Most helpers build a parameter bundle and log it as a Firebase event, while sendView
 * sets the current screen instead. The lateinit property must be assigned before any helper runs,
 * or the access throws UninitializedPropertyAccessException. Guide views are also passed to
 * AuraAnalytics, and the other helpers report to Firebase only.
 */
package tours.aura.app.manager

import android.content.Context
import androidx.fragment.app.Fragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import tours.aura.app.data.ContentListItem

class AppAnalytics {
    companion object {
        /**
         * Firebase Analytics Instance
         */
        lateinit var firebaseAnalytics: FirebaseAnalytics

        /**
         * Reporting that User Viewed the Guide
         */
        fun sendGuide(context: Context, guideId: Int, guideName: String) {

            // Set Firebase Analytics
            val firebaseInfo = ParametersBuilder()
            // The numeric id is sent as text and paired with the name and the fixed content type
            // "guide" in the standard VIEW_ITEM event.
            firebaseInfo.param(FirebaseAnalytics.Param.ITEM_ID, guideId.toString())
            firebaseInfo.param(FirebaseAnalytics.Param.ITEM_NAME, guideName)
            firebaseInfo.param(FirebaseAnalytics.Param.CONTENT_TYPE, "guide")
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, firebaseInfo.bundle)

            // Set Aura Analytics
            val analytics = AuraAnalytics.getInstance(context)
            // Passes guideId in both id positions together with the label "main".
            analytics.logEvent(AuraAnalyticsEventType.guide, guideId, guideId, "main")
        }

        /**
         * Reporting that User is Viewing some View
         */
        fun sendView(fragment: Fragment, screenName: String) {
            // Send to Firebase Analytics
            val className = fragment.javaClass.simpleName
            // A detached fragment has a null activity, so nothing is reported; the fragment's
            // class name is sent as the screen class.
            fragment.activity?.also { firebaseAnalytics.setCurrentScreen(it, screenName, className) }
        }

        /**
         * Reporting that User Viewed a Track
         */
        fun sendTrack(context: Context, guideId: Int, item: ContentListItem, trackName: String, referer: String, refererId: Int = 0) {

            // Set Firebase Analytics
            val firebaseInfo = ParametersBuilder()
            firebaseInfo.param(FirebaseAnalytics.Param.ITEM_ID, item.id.toString())
            firebaseInfo.param(FirebaseAnalytics.Param.ITEM_NAME, trackName)
            // The content type comes from the item rather than being fixed, so item types stay
            // distinguishable within VIEW_ITEM.
            firebaseInfo.param(FirebaseAnalytics.Param.CONTENT_TYPE, item.type)
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, firebaseInfo.bundle)
        }

        fun sendSearch(context: Context, keyword: String, guideId:Int, refererId:Int, referer:String) {

            // Set Firebase Analytics
            val firebaseInfo = ParametersBuilder()
            firebaseInfo.param(FirebaseAnalytics.Param.SEARCH_TERM, keyword)
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, firebaseInfo.bundle)
        }

        fun sendMap(context: Context, guideId:Int, guideName:String) {

            // Set Firebase Analytics
            val firebaseInfo = ParametersBuilder()
            // This is a custom event with its own parameter keys, unlike the standard Firebase
            // events above.
            firebaseInfo.param("guide_id", guideId.toString())
            firebaseInfo.param("guide_name", guideName)
            firebaseAnalytics.logEvent("view_map", firebaseInfo.bundle)
        }

        fun sendKeypad(context: Context, guideId:Int, code:String, guideName:String) {

            // Set Firebase Analytics
            val firebaseInfo = ParametersBuilder()
            firebaseInfo.param("guide_id", guideId.toString())
            firebaseInfo.param("key_code", "${code}")
            firebaseAnalytics.logEvent("keypad_search", firebaseInfo.bundle)
        }
    }
}
