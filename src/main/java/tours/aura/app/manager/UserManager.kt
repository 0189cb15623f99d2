/*
 * The user is read from preferences once at construction and then kept in memory, while the token
 * is read from preferences on every access. signIn and signOut update both memory and preferences,
 * and writes use apply, so they finish in the background.
 */
package tours.aura.app.manager

import android.content.Context
import com.google.gson.Gson
import tours.aura.app.data.AuraUser

/**
 * The signed-in user and the access token, kept in shared preferences across app restarts.
 */
class UserManager(context: Context) {

    private val preferences = context.getSharedPreferences("AuraUser", Context.MODE_PRIVATE)

    var user: AuraUser? = preferences.getString(USER, null)?.let { Gson().fromJson(it, AuraUser::class.java) }
        private set

    var userAuthToken: String?
        get() = preferences.getString(TOKEN, null)
        set(value) {
            preferences.edit().putString(TOKEN, value).apply()
        }

    /**
     * token is another name for userAuthToken and reads the same preference.
     */
    val token: String?
        get() = userAuthToken

    val signedIn: Boolean
        get() = user != null

    fun signIn(user: AuraUser) {
        this.user = user
        preferences.edit().putString(USER, Gson().toJson(user)).apply()
    }

    fun signOut() {
        user = null
        // signOut clears the token too, though signIn never sets it; only the userAuthToken setter
        // writes the token.
        preferences.edit().remove(USER).remove(TOKEN).apply()
    }

    companion object {
        private const val USER = "user"
        private const val TOKEN = "token"

        fun getInstance(context: Context) = UserManager(context.applicationContext)
    }
}
