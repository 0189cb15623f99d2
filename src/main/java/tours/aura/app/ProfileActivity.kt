/*
 * Shows the profile layout. When started with the "legal" action, as MainActivity.navigateTo does,
 * it switches a ProfileWebFragment tagged "profile" to ProfileAction.Legal.
 */
package tours.aura.app

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import tours.aura.app.ui.profile.ProfileAction
import tours.aura.app.ui.profile.ProfileWebFragment

class ProfileActivity : AppCompatActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        if (intent.action == "legal") {
            val fragment = supportFragmentManager.findFragmentByTag("profile")
            (fragment as? ProfileWebFragment)?.action = ProfileAction.Legal
        }
    }
}
