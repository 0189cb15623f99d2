/*
 * Shows a report page in a WebView and ties it to the app's sign-in state. loadAction sets up the
 * WebView, a client that reloads app-host navigations with the user's headers, and a JavaScript
 * bridge named "Aura". After each page finishes, injectJS defines page functions that call
 * Aura.postMessage. postMessage hands each message to save, chooseImage, goto or signout, which
 * update UserManager and the MainActivity menu. onWebHost is set at every page start and decides
 * whether the bridge answers at all.
 */
package tours.aura.app.ui.report

import android.content.Intent
import android.graphics.Bitmap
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

import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController

import okhttp3.Credentials

import org.json.JSONObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import tours.aura.app.MainActivity
import tours.aura.app.R
import tours.aura.app.data.AuraUser
import tours.aura.app.manager.AppAnalytics
import tours.aura.app.manager.UserManager
import tours.aura.app.ui.profile.ProfileAction

class ReportWebFragment : Fragment() {

    /**
     * Assigned in onCreateView; every other method that touches it throws
     * UninitializedPropertyAccessException if it runs earlier.
     */
    lateinit var reportWebView: WebView

    /** Whether the page shown is on the app's web host; the bridge answers only such pages. */
    @Volatile var onWebHost = true

    class WebAppInterface(val fragment: ReportWebFragment) {
        /** Receives messages posted by the web page  */
        @JavascriptInterface
        fun postMessage(type: String, json: String) {
            // Messages from pages off the web host are dropped; @Volatile makes onPageStarted's
            // write visible on this bridge thread.
            if (!fragment.onWebHost) return
            try {
                // Every message type must carry a JSON object string, even "upload" and "signout",
                // which ignore its content.
                val obj = JSONObject(json)

                // Unknown types, including the "notification" message posted by
                // auraPushNotifications, fall to the empty else.
                when (type) {
                    "update_user" -> fragment.save(obj)
                    "login" -> fragment.save(obj)
                    "upload" -> fragment.chooseImage()
                    "navigate" -> fragment.goto(obj)
                    "signout" -> fragment.signout()
                    else -> {
                        // ignore
                    }
                }
            } catch (e: Exception) {
                // Bad JSON and exceptions thrown by the handlers end here, are printed, and are
                // never returned to the page.
                val message = e.message;
                print(message)
            }
        }
    }

    /**
     * Builds a new map on each call with a fixed basic Authorization header, "Platform: android",
     * and "AccessToken" only when a cached token exists.
     */
    fun getUserHttpHeaders(): MutableMap<String, String> {

        val map = mutableMapOf<String, String>()
        map.put(
            "Authorization",
            Credentials.basic("YOUR_API_USER", "YOUR_API_PASSWORD")
        )
        map.put("Platform", "android")

        // While the fragment is detached, activity is null and the token header is left out.
        activity?.let {

            val cacheAuthToken = UserManager.getInstance(it).userAuthToken

            cacheAuthToken?.let { authToken ->
                map["AccessToken"] = authToken
            }
        }

        return map

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val v = inflater.inflate(R.layout.fragment_report_web, container, false)

        reportWebView = v.findViewById(R.id.reportWebView)

        // Missing or wrongly typed arguments fall back to defaults, so no arguments gives
        // type=object, content=0 and name=objectName in the URL.
        val contentId = arguments?.get("contentId") as? Int ?: 0
        val type = arguments?.get("type") as? String ?: "object"
        val contentName = arguments?.get("contentName") as? String ?: "objectName"

        // Loading starts before the view is returned, so reportWebView must already be assigned
        // above.
        loadAction(WebAction(type, contentId, contentName))

        AppAnalytics.sendView(this, "Report")

        return v
    }

    fun loadAction(action: WebAction) {
        // JavaScript must be on for injectJS and the bridge, while file access stays off.
        reportWebView.settings.javaScriptEnabled = true
        reportWebView.settings.allowFileAccess = false
        reportWebView.settings.allowUniversalAccessFromFileURLs = false
        reportWebView.settings.allowFileAccessFromFileURLs = false

        val webClient: WebViewClient = object : WebViewClient() {

            // Runs after every finished page load, so the injected functions are defined again on
            // each new page.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                view?.let {
                    this@ReportWebFragment.injectJS(view)
                }

                updateLoadingProgress(true)
            }

            // Legal paths call show and still load in the WebView (false). Off-host pages load
            // normally. App-host requests without an AccessToken header are cancelled and reloaded
            // through loadUrl with getUserHttpHeaders (true).
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

                if (request != null) {

                    val url = request.url

                    if (request != null && url != null) {

                        val urlString = url.toString()

                        // Matching is by substring anywhere in the URL and the first match wins,
                        // so "...?next=/legal/privacy-policy" also counts as the privacy policy.
                        if (urlString.contains("/legal/terms-and-conditions")) {
                            this@ReportWebFragment.show(ProfileAction.Terms)
                            return false
                        } else if (urlString.contains("/legal/privacy-policy")) {
                            this@ReportWebFragment.show(ProfileAction.Privacy)
                            return false
                        } else if (urlString.contains("/legal/acceptable-use-policy")) {
                            this@ReportWebFragment.show(ProfileAction.AcceptableUsePolicy)
                            return false
                        } else if (urlString.contains("/legal/privacy-notice")) {
                            this@ReportWebFragment.show(ProfileAction.PrivacyNotice)
                            return false
                        } else if (!ProfileAction.isWebHost(urlString)) {
                            // Pages of other hosts load without the user's headers
                        } else {
                            if (request != null && request.requestHeaders != null) {

                                val accessToken = request.requestHeaders["AccessToken"]

                                // A request that already carries AccessToken falls through to the
                                // default handling instead of being reloaded.
                                accessToken?.let {
                                    //check if already authorised
                                } ?: kotlin.run {
                                    reportWebView.loadUrl(
                                        urlString,
                                        this@ReportWebFragment.getUserHttpHeaders()
                                    )
                                    // Returning true tells the WebView the app handled the
                                    // navigation, so the header-less request is dropped.
                                    return true
                                }
                            } else {
                                reportWebView.loadUrl(
                                    urlString,
                                    this@ReportWebFragment.getUserHttpHeaders()
                                )
                                return true
                            }
                        }
                    }
                }

                // Reached for off-host pages, for requests already carrying a token, and for a
                // null request.
                return super.shouldOverrideUrlLoading(view, request)
            }

            // This String-URL overload applies none of the legal-page or header handling above.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return super.shouldOverrideUrlLoading(view, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Set before the new page's scripts can reach the bridge; the raw url, possibly
                // null, decides it.
                onWebHost = ProfileAction.isWebHost(url)
                updateLoadingProgress(false)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)

                // An HTTP error also ends loading with hide = true.
                updateLoadingProgress(true)
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
            }

        }

        val webChromeClient: WebChromeClient = WebChromeClient()
        val webAppInterface: WebAppInterface = WebAppInterface(this@ReportWebFragment)

        // The name "Aura" must match the Aura.postMessage calls in the injected scripts.
        reportWebView.addJavascriptInterface(webAppInterface, "Aura")
        reportWebView.webChromeClient = webChromeClient
        reportWebView.webViewClient = webClient

        // The first load passes the headers itself and does not go through the client's override.
        reportWebView.loadUrl(action.url, getUserHttpHeaders())
    }

    /**
     * Defines five global functions through javascript: URLs; each wraps its argument as JSON
     * under a type that postMessage dispatches. For example, auraNavigatePage("back") posts
     * navigate {"type":"back"} and ends in WebView.goBack.
     */
    fun injectJS(webView: WebView) {
        webView.loadUrl("""javascript:
            function auraNavigatePage(type){console.log('Overriden ' + type);Aura.postMessage("navigate",JSON.stringify({"type":type}));}
        """
        )
        webView.loadUrl(
            """javascript:
            function auraUpdatedUser(user){Aura.postMessage("update_user",JSON.stringify({"user":user}));}
        """
        )
        webView.loadUrl("""javascript:
            function auraUploadPicture(){Aura.postMessage("upload",JSON.stringify({action:"upload-picture"}));}
        """
        )
        webView.loadUrl("""javascript:
            function auraUserSignedOut(){Aura.postMessage("signout",JSON.stringify({action:"signout"}));}
        """
        )
        webView.loadUrl("""javascript:
            function auraPushNotifications(push){Aura.postMessage("notification",JSON.stringify({action:"notification",enablePush:push}));}
        """
        )
    }

    /**
     * Pops the navigation back stack and falls back to the activity's fragment manager when there
     * is nothing to pop; it runs on the UI thread because the bridge calls it from a background
     * thread.
     */
    private fun close() {
        this@ReportWebFragment.activity?.runOnUiThread(Runnable {

            if (this@ReportWebFragment.findNavController().popBackStack() === false) {
                this@ReportWebFragment.activity?.supportFragmentManager?.popBackStack()
            }
        })
    }

    fun goto(json: JSONObject) {

        // A non-string type becomes "" and is ignored; a missing "type" key throws from
        // JSONObject.get and ends in postMessage's catch.
        when (json["type"] as? String ?: "") {
            "back" -> activity?.runOnUiThread { reportWebView.goBack() }
            "close" -> this@ReportWebFragment.close()
            "backToProfile" -> this@ReportWebFragment.loadProfilePage()
            "backToSignin" -> this@ReportWebFragment.loadSignInPage()
            else -> {

            }
        }
    }

    fun loadSignInPage() {
        // Posted to the main thread because the bridge calls it from a background thread; the
        // headers are built when the coroutine runs.
        CoroutineScope(Dispatchers.Main).async {
            this@ReportWebFragment.reportWebView.loadUrl(
                ProfileAction.SignIn.url,
                getUserHttpHeaders()
            )
        }
    }

    fun loadProfilePage() {
        CoroutineScope(Dispatchers.Main).async {
            this@ReportWebFragment.reportWebView.loadUrl(
                ProfileAction.Profile.url,
                getUserHttpHeaders()
            )
        }
    }

    /**
     * Merges the page's user fields with the stored user: each missing or wrongly typed field
     * keeps the stored value. Sign-in happens only when lastName, name and userId are all known,
     * so {"user":{"name":"A"}} with a stored user changes only the name.
     */
    fun save(userJson: JSONObject) {
        this@ReportWebFragment.activity?.let { activity ->
            val manager = UserManager.getInstance(activity)

            // A message without "user" throws and is caught by postMessage; a "user" value that is
            // not an object does nothing.
            val user = userJson["user"] as? JSONObject

            user?.let { user ->

                val lastName = (user.opt("lastName") as? String) ?: manager.user?.lastName
                val name = (user.opt("name") as? String) ?: manager.user?.name
                val picture =
                    (user.opt("profilePicture") as? String) ?: manager.user?.profilePictureUrl
                // Only an id parsed as Int is taken; 3000000000 parses as Long, so the stored
                // userId stays.
                val userId = (user.opt("id") as? Int) ?: manager.user?.userId

                lastName?.let {
                    name?.let {
                        userId?.let {

                            val userData = AuraUser(picture, lastName, name, userId)

                            // The token is replaced only when the page sends a string "token", and
                            // it is stored before signIn.
                            manager.userAuthToken = user.opt("token") as? String ?: manager.userAuthToken
                            manager.signIn(userData)

                            if (activity is MainActivity) {
                                // Only a MainActivity host gets its menu refreshed, on the main
                                // thread.
                                CoroutineScope(Dispatchers.Main).async {
                                    activity.updateMenu(userData)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun signout() {
        this@ReportWebFragment.activity?.let { activity ->
            val manager = UserManager.getInstance(activity)
            // Clears the stored user; a MainActivity host then has its menu reset with null on the
            // main thread.
            manager.signOut()

            if (activity is MainActivity) {
                CoroutineScope(Dispatchers.Main).async {
                    activity.updateMenu(null)
                }
            }
        }
    }

    /**
     * Method for opening a chooser window / dialog to let user open a file
     */
    private fun chooseImage() {
        // create an intent
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        // allow user access any of the files
        intent.type = "*/*"
        // add category to filter out the files which are not openable
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        // Opens the system document chooser for any openable file; the result comes back with
        // request code 1000.
        startActivityForResult(
            Intent.createChooser(intent, "Choose the file to Upload.."),
            /* request code = */
            1000
        )
    }

    fun show(action: ProfileAction) {}

    fun updateLoadingProgress(hide: Boolean) {}
}
