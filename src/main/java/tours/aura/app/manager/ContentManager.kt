/*
 * Keeps search keywords for each guide, with a main list as fallback, together with the current
 * filter and user, in one shared instance from getInstance.
 */
package tours.aura.app.manager

import android.content.Context
import tours.aura.app.data.AuraUser
import tours.aura.app.data.GuideFilter

class ContentManager constructor(val context: Context) {
    var currentFilter: GuideFilter? = null
    var user: AuraUser? = null
    var mainSearchKeywords: Array<String> = arrayOf()
    val guideSearchKeywords: MutableMap<Int, Array<String>> = mutableMapOf()

    /**
     * A null guide id, or a guide with no stored list, returns mainSearchKeywords.
     */
    fun searchKeyword(guideId: Int?) : Array<String> {
        guideId?.let {
            guideSearchKeywords[it]?.let {
                return it
            }
        }
        return mainSearchKeywords
    }

    /**
     * Null data is ignored; a null guide id replaces the main list, and otherwise that guide's
     * list is replaced.
     */
    fun setKeyWords(guideId: Int?, data: Array<String>?) {
        if (guideId != null && data != null) {
            guideSearchKeywords[guideId] = data
        } else if (data != null) {
            mainSearchKeywords = data
        }
    }


    companion object {
        @Volatile
        private var INSTANCE: ContentManager? = null

        fun getInstance(context: Context): ContentManager {
            return if (INSTANCE != null) {
                INSTANCE!!
            } else {
                synchronized(this) {
                    INSTANCE = ContentManager(context)
                    INSTANCE!!
                }
            }
        }
    }
}
