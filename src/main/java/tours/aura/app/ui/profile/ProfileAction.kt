/*
 * Maps each profile and legal page to a web path, builds full URLs from a configurable base, and
 * checks whether a URL shares that base's host.
 */
package tours.aura.app.ui.profile

import android.net.Uri

@Suppress("SpellCheckingInspection")
enum class ProfileAction(val path: String) {
    SignIn("members/signin"),
    Signup("members/signup"),
    Profile("members/index"),
    ForgotPassword("members/forgot-password"),
    Privacy("/legal/privacy-policy"),
    Terms("/legal/terms-and-conditions"),
    PrivacyNotice("/legal/privacy-notice"),
    AcceptableUsePolicy("/legal/acceptable-use-policy"),
    Legal("/legal/list-topics"),
    SelectIssue("/reports/selectissue");

    /**
     * Recomputed on each access from the aura.web.url system property or its default, so SignIn
     * gives base + "/members/signin".
     */
    val url: String
        get() = "${System.getProperty("aura.web.url", "https://app-backend.example")}/$path"

    /**
     * A null url is parsed as an empty string, which has no host, so it matches only if
     * Profile.url has no host either.
     */
    companion object {
        /** Whether url is on the app's web host, the one whose pages get the user's headers. */
        fun isWebHost(url: String?) = Uri.parse(url ?: "").host.equals(Uri.parse(Profile.url).host, ignoreCase = true)
    }
}
