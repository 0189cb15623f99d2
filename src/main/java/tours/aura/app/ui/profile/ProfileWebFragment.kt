/*
 * Shows the profile web pages in a WebView and links them to the native app through a JavaScript
 * bridge. Each page load sends user headers. After each page finishes loading, helper functions
 * are injected that call the bridge object "Aura". Depending on the message type, the bridge
 * changes navigation, saves or signs out the user, or opens a file picker. The flag onProfileHost
 * is set in onPageStarted and read by the bridge, so messages count only while a profile-host page
 * is showing. onCreateView must bind the views before loadProfileAction runs, because it uses the
 * lateinit fields.
 */
package tours.aura.app.ui.profile

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import okhttp3.Credentials

import org.json.JSONObject

import tours.aura.app.MainActivity
import tours.aura.app.R
import tours.aura.app.data.AuraUser
import tours.aura.app.manager.AppAnalytics
import tours.aura.app.manager.AppLocalisation
import tours.aura.app.manager.UserManager

class ProfileWebFragment : Fragment() {

    private lateinit var viewModel: ProfileWebViewModel
    lateinit var profileWebView: WebView

    lateinit var noInternetTextView: TextView
    lateinit var loadingProgressBar: ContentLoadingProgressBar

    /**
     * Starts as Profile and is replaced only when the "action" argument is a ProfileAction.
     */
    var action: ProfileAction = ProfileAction.Profile

    /** Whether the page shown is on the profile host; the bridge answers only such pages. */
    @Volatile var onProfileHost = true

    /**
     * Always sends Authorization and Platform. AccessToken is added only while the fragment has an
     * activity and the user manager holds a token, so a detached fragment sends just two headers.
     */
    fun getUserHttpHeaders(): Map<String, String> {
        val headers: MutableMap<String, String> = mutableMapOf("Authorization" to Credentials.basic("API_USER_PLACEHOLDER","API_SECRET_PLACEHOLDER"))
        headers["Platform"] = "android"
        activity?.let {
            UserManager.getInstance(it).userAuthToken?.let { token ->
                headers["AccessToken"] = token
            }
        }
        return headers
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_profile_web, container, false)

        profileWebView = root.findViewById(R.id.reportWebView)
        loadingProgressBar = root.findViewById(R.id.webContentLoadingProgress)
        noInternetTextView = root.findViewById(R.id.noInternetTextView)

        viewModel = ViewModelProvider(this).get(ProfileWebViewModel::class.java)

        // Argument values that are not a ProfileAction are ignored, and the default page stays in
        // place.
        arguments?.get("action")?.let { arg -> (arg as? ProfileAction)?.let { act -> action = act } }

        noInternetTextView.text = AppLocalisation.resources.get(R.string.phone_offline)

        // This call comes after the findViewById calls because it uses profileWebView and
        // loadingProgressBar.
        loadProfileAction()

        // If the host is not a MainActivity, the device is treated as connected and the offline
        // text stays hidden.
        val isConnected = (activity as? MainActivity)?.isConnectedInternet ?: true
        if (isConnected) {
            noInternetTextView.visibility = View.GONE
        } else {
            noInternetTextView.visibility = View.VISIBLE
        }
        AppAnalytics.sendView(this, "Profile")
        return root
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun loadProfileAction() {
        // JavaScript must be on for the injected helpers and the bridge to run. All file URL
        // access is turned off.
        profileWebView.settings.javaScriptEnabled = true
        profileWebView.settings.allowFileAccess = false
        profileWebView.settings.allowUniversalAccessFromFileURLs = false
        profileWebView.settings.allowFileAccessFromFileURLs = false

        val profileWebViewClient = object: WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return super.shouldOverrideUrlLoading(view, url)
            }

            // Recomputed at the start of every navigation, so the bridge's check follows the page
            // currently loading. The spinner is shown until the load finishes or errors.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                onProfileHost = ProfileAction.isWebHost(url)
                updateLoadingProgress(false)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                // An HTTP error on any request, including subresources, hides the spinner.
                super.onReceivedHttpError(view, request, errorResponse)
                updateLoadingProgress(true)
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Helpers are injected again after every load because a new page starts without
                // the earlier definitions.
                view?.let { injectJS(it) }
                updateLoadingProgress(true)
            }

            // Legal pages are passed to show() and return false, so the WebView still loads them
            // itself. For example, ".../legal/privacy-policy" calls show(Privacy) and then loads
            // normally.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString()
                if (url != null) {
                    if (url.contains("/legal/terms-and-conditions")) {
                        show(ProfileAction.Terms)
                    } else if (url.contains("/legal/privacy-policy")) {
                        show(ProfileAction.Privacy)
                    } else if (url.contains("/legal/acceptable-use-policy")) {
                        show(ProfileAction.AcceptableUsePolicy)
                    } else if (url.contains("/legal/privacy-notice")) {
                        show(ProfileAction.PrivacyNotice)
                    } else {
                        // Requests that already carry the access token, or that leave the profile host, load normally; others are reloaded with the user headers
                        val headers = request.requestHeaders
                        if (headers?.get("AccessToken") != null) return super.shouldOverrideUrlLoading(view, request)
                        if (!ProfileAction.isWebHost(url)) return super.shouldOverrideUrlLoading(view, request)
                        // Returning true cancels the original navigation, so only this
                        // header-bearing load goes ahead.
                        profileWebView.loadUrl(url, getUserHttpHeaders())
                        return true
                    }
                    return false
                } else {
                    return super.shouldOverrideUrlLoading(view, request)
                }
            }
        }
        profileWebView.isVerticalScrollBarEnabled = true

        val profileWebChromeClient = WebChromeClient()
        // The bridge name must match the "Aura" object that the injected scripts call.
        profileWebView.addJavascriptInterface(WebAppInterface(this), "Aura")

        profileWebView.webChromeClient = profileWebChromeClient
        // The clients are attached before the first loadUrl, so that load already goes through the
        // callbacks above.
        profileWebView.webViewClient = profileWebViewClient

        profileWebView.loadUrl(action.url, getUserHttpHeaders())
    }

    fun updateLoadingProgress(hidden: Boolean) {
        loadingProgressBar.visibility = if (hidden) View.GONE else View.VISIBLE
    }

    /**
     * Each javascript: URL defines one global function for the page to call. Each function passes
     * a type string and a JSON payload to Aura.postMessage, and the bridge dispatches on that
     * type.
     */
    fun injectJS(webView: WebView) {
        webView.loadUrl("javascript:\n            function auraNavigatePage(type){console.log('Overriden ' + type);Aura.postMessage(\"navigate\",JSON.stringify({\"type\":type}));}\n        ")
        webView.loadUrl("javascript:\n            function auraUpdatedUser(user){Aura.postMessage(\"update_user\",JSON.stringify({\"user\":user}));}\n        ")
        webView.loadUrl("javascript:\n            function auraUploadPicture(){Aura.postMessage(\"upload\",JSON.stringify({action:\"upload-picture\"}));}\n        ")
        webView.loadUrl("javascript:\n            function auraUserSignedOut(){Aura.postMessage(\"signout\",JSON.stringify({action:\"signout\"}));}\n        ")
        webView.loadUrl("javascript:\n            function auraPushNotifications(push){Aura.postMessage(\"notification\",JSON.stringify({action:\"notification\",enablePush:push}));}\n        ")
    }

    /**
     * Runs on the UI thread because bridge calls come in on a WebView background thread. Inside
     * MainActivity it pops the navigation stack and falls back to the fragment manager when
     * nothing was popped. Any other host activity is finished.
     */
    private fun close() {
        activity?.runOnUiThread {
            if (activity is MainActivity) {
                val stack = findNavController().popBackStack()
                if (!stack) {
                    activity?.supportFragmentManager?.popBackStack()
                }
            } else {
                activity?.finish()
            }
        }
    }

    /**
     * A missing "type" key throws, and postMessage catches it. A non-string type becomes "", which
     * matches no branch, so nothing happens.
     */
    fun goto(json: JSONObject) {
        when (json.get("type") as? String ?: "") {
            "close" -> close()
            "back" -> activity?.runOnUiThread { profileWebView.goBack() }
            "backToSignin" -> loadSignInPage()
            "backToProfile" -> loadProfilePage()
        }
    }

    /**
     * Dispatched to Main because the WebView may only be touched on the UI thread, and this is
     * reached from the bridge thread.
     */
    fun loadSignInPage() {
        CoroutineScope(Dispatchers.Main).async {
            profileWebView.loadUrl(ProfileAction.SignIn.url, getUserHttpHeaders())
        }
    }

    fun loadProfilePage() {
        CoroutineScope(Dispatchers.Main).async {
            profileWebView.loadUrl(ProfileAction.Profile.url, getUserHttpHeaders())
        }
    }

    /**
     * Values in the "user" object override the stored user field by field, and missing or wrongly
     * typed values fall back to it. For example, {"user":{"name":"A"}} keeps the stored lastName
     * and id. With no stored user and no "id", nothing is saved. An id is used only if it parses
     * as an Int. The token is stored before signIn.
     */
    fun save(json: JSONObject) {
        activity?.let { a ->
            val userManager = UserManager.getInstance(a)
            val user = json.get("user") as? JSONObject
            user?.let { u ->
                val lastName = u.opt("lastName") as? String ?: userManager.user?.lastName
                val name = u.opt("name") as? String ?: userManager.user?.name
                val profilePic = u.opt("profilePicture") as? String ?: userManager.user?.profilePictureUrl
                val userId = u.opt("id") as? Int ?: userManager.user?.userId

                if (lastName != null && name != null && userId != null) {
                    val auraUser = AuraUser(profilePic, lastName, name, userId)
                    val token = u.opt("token") as? String ?: userManager.userAuthToken
                    userManager.userAuthToken = token
                    userManager.signIn(auraUser)

                    // A MainActivity refreshes its menu directly. Other hosts are told through a
                    // broadcast.
                    if (a is MainActivity) {
                        CoroutineScope(Dispatchers.Main).async {
                            a.updateMenu(auraUser)
                        }
                    } else {
                        a.sendBroadcast(Intent("tours.aura.app.profile"))
                    }
                }
            }
        }
    }

    /**
     * Uses the same notification path as save, but passes null to updateMenu so the menu shows a
     * signed-out state.
     */
    private fun signout() {
        activity?.let { a ->
            UserManager.getInstance(a).signOut()

            if (a is MainActivity) {
                CoroutineScope(Dispatchers.Main).async {
                    a.updateMenu(null)
                }
            } else {
                a.sendBroadcast(Intent("tours.aura.app.profile"))
            }
        }
    }

    fun show(action: ProfileAction) {
    }

    /**
     * Messages are ignored unless the current page is on the profile host, and unknown types are
     * ignored too. Any failure, whether malformed JSON or an exception inside a handler, is caught
     * and printed, so it never reaches the WebView.
     */
    class WebAppInterface(val fragment: ProfileWebFragment) {
        @JavascriptInterface
        fun postMessage(type: String, json: String) {
            if (!fragment.onProfileHost) return
            try {
                val data = JSONObject(json)
                when (type) {
                    "navigate" -> fragment.goto(data)
                    "signout" -> fragment.signout()
                    "login" -> fragment.save(data)
                    "update_user" -> fragment.save(data)
                    "upload" -> fragment.chooseImage()
                }
            } catch (ex: Exception) {
                print(ex.message)
            }
        }
    }

    /**
     * Opens the system picker for any openable document, using request code 1000.
     */
    private fun chooseImage() {
        val chooseFile = Intent(Intent.ACTION_OPEN_DOCUMENT)
        chooseFile.type = "*/*"
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(Intent.createChooser(chooseFile, "Choose the file to Upload.."), 1000)
    }
}
