/*
 * Hands the application context to AppLocalisation once, before any activity starts.
 */
package tours.aura.app

import androidx.multidex.MultiDexApplication

import tours.aura.app.manager.AppLocalisation

class AuraApp : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        AppLocalisation.initialize(this)
    }
}
