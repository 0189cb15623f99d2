// Stand-in for Firebase Analytics (a reporting service that is not rebuilt here): it keeps what
// the app logs, so that it can be read back, and sends nothing.
package com.google.firebase.analytics

import android.app.Activity
import android.os.Bundle

class FirebaseAnalytics {
    val events = mutableListOf<Pair<String, Bundle?>>()
    val screens = mutableListOf<Pair<String?, String?>>()

    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
    }

    fun setCurrentScreen(activity: Activity, screenName: String?, screenClassOverride: String?) {
        screens.add(screenName to screenClassOverride)
    }

    object Param {
        const val ITEM_ID = "item_id"
        const val ITEM_NAME = "item_name"
        const val CONTENT_TYPE = "content_type"
        const val SEARCH_TERM = "search_term"
    }

    object Event {
        const val VIEW_ITEM = "view_item"
        const val SEARCH = "search"
    }

    companion object {
        val instance = FirebaseAnalytics()
    }
}
