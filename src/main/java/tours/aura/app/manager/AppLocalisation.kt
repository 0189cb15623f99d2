/*
 * Serves strings in a chosen language regardless of the device locale. A shared instance, which
 * initialize must create before first use, holds currentLanguage. Each get call builds a
 * configuration context for that locale.
 */
package tours.aura.app.manager

import android.content.Context
import android.content.res.Configuration
import java.util.Locale
import kotlin.text.titlecase

class AppLocalisation(
        val context:Context
){
    companion object {
        /**
         * Localisation Manager
         */
        lateinit var resources:AppLocalisation

        /**
         * Initialize Manager
         */
        fun initialize(context: Context) {
            resources = AppLocalisation(context)
        }
    }

    /**
     * Current Language
     */
    var currentLanguage:String = Locale.ENGLISH.language

    /**
     * Current Locale
     */
    val currentLocale:Locale
        get() = Locale(currentLanguage)

    /**
     * Get Name of Language
     */
    fun nameOfLanguage(isoCode:String) : String {
        val locale = Locale(isoCode)
        val name = locale.getDisplayLanguage(locale)
        if (name.isNotEmpty()) {
            // For example, "fr" gives "français", and its lowercase first letter is titlecased to
            // give "Français"; a name that already starts in uppercase is kept unchanged.
            return (if (name[0].isLowerCase()) name[0].titlecase(Locale.getDefault()) else name[0].toString()) + name.substring(startIndex = 1)
        }
        return name
    }

    /**
     * Get Localized Text
     */
    operator fun get(resourceId:Int): String {
        // The configuration is copied so the app's own resources keep their locale, and the copy
        // serves this lookup only.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(currentLocale)
        return context.createConfigurationContext(configuration).resources.getString(resourceId) ?:""
    }
}
