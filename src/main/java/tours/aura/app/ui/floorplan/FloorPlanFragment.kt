/*
 * Shows a guide's floor plan as a locally stored web page inside a WebView and turns objects
 * picked in that page into navigation to a track screen. onCreateView reads guideId, objectId and
 * guideName from the arguments, asks the view model for the guide and calls loadMap. loadMap
 * builds the path to the guide's index.html, registers the Aura bridge and loads the page. After
 * each load, the injected JavaScript helpers call Aura.postMessage, and WebAppInterface turns
 * "object" messages into a gotoObject navigation. objectId must be set before loadMap runs,
 * because loadMap reads that field to build its query string.
 */
package tours.aura.app.ui.floorplan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import tours.aura.app.NavigationBarStyle
import tours.aura.app.R
import tours.aura.app.data.ContentListItem
import tours.aura.app.manager.AppAnalytics
import tours.aura.app.manager.AssetManager

class FloorPlanFragment : Fragment() {
    /**
     * Created in onCreateView through ViewModelProvider, so it is scoped to this fragment.
     */
    private lateinit var viewModel: FloorPlanViewModel

    lateinit var mapWebView : WebView
    lateinit var closeButton: ImageButton
    lateinit var floorTitleTextView: TextView
    var guideId: Int? = null
    var objectId: Int? = null
    lateinit var navigationStyle: NavigationBarStyle

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.floor_plan_fragment, container, false)

        mapWebView = view.findViewById(R.id.floorMapWebView)
        closeButton = view.findViewById(R.id.floorCloseButton)
        floorTitleTextView = view.findViewById(R.id.floorTitleView)

        // Bundle.getInt yields 0 for an absent key, so guideId is null only when the fragment has
        // no arguments at all; objectId is null also when its key is absent.
        guideId = this.arguments?.getInt("guideId")
        objectId = this.arguments?.takeIf { it.containsKey("objectId") }?.getInt("objectId")

        // An empty title is shown when the guide name is absent.
        val guideName = this.arguments?.getString("guideName") ?: ""

        viewModel = ViewModelProvider(this).get(FloorPlanViewModel::class.java)

        AppAnalytics.sendView(this, "Floor Plan")

        // Without a guideId nothing is fetched or loaded, and the WebView stays blank.
        guideId?.let {
            viewModel.getGuide(it)
            loadMap(it)
            // return@let leaves only this let block, so a null context skips just the analytics
            // call after the map has already started loading.
            AppAnalytics.sendMap(context ?: return@let, it, guideName)
        }

        floorTitleTextView.text = guideName
        navigationStyle = NavigationBarStyle.LIGHT

        closeButton.setOnClickListener {
            // popBackStack returns false when the navigation controller has nothing to pop, and
            // the activity's fragment manager is then tried instead.
            if (!findNavController().popBackStack()) {
                activity?.supportFragmentManager?.popBackStack()
            }
        }

        return view
    }

    fun loadMap(guideId: Int) {
        // 1 -  get the file path of Single-Page Web App
        val assetManager = AssetManager.instance ?: return

        // 2 - get the file and load it
        val objectParam = objectId?.let { "?auraId=$it" } ?: ""
        // Example: with mapPath "/maps", guideId 12 and objectId 7, the path becomes
        // "/maps/12/index.html?auraId=7"; with no objectId it ends at index.html.
        val indexFile = File(assetManager.mapPath.path + File.separator + guideId + File.separator + "index.html${objectParam}")

        // Navigation Interface
        val auraJavaScriptNavInterface = """
            function auraNavigatePage(type){
                Aura.postMessage("navigate",JSON.stringify({"type":type}));
            }
        """

        // User Update Interface Helper
        val auraUserUpdateJavaScriptInterface = """
            function auraUpdatedUser(user){
                Aura.postMessage("update_yser",JSON.stringify({"user":user}));
            }
        """

        // Profile Picture Update Interface Helper
        val auraProfilePictureUpdateJavaScriptInterface = """
            function auraUploadPicture(){
                Aura.postMessage("upload",JSON.stringify({action:"upload-picture"}));
            }
        """

        // User Signout Interface Helper
        val auraSignoutUserUpdateJavaScriptInterface = """
            function auraUserSignedOut(){
                 Aura.postMessage("signout",JSON.stringify({action:"signout"}));
            }
        """

        // User Notification Approval Helper
        val auraUserPushPermissionJavaScriptInterface = """
            function auraPushNotifications(push){
               Aura.postMessage("notification",JSON.stringify({action:"notification",enablePush:push}));
            }
        """

        // Object navigation helper
        val auraObjectGotoPermissionJavaScriptInterface = """
            function goToAuraID(objectId,objectType,objectName){ 
                Aura.postMessage("object",JSON.stringify({id:objectId,type:objectType,name:objectName}));
            }
        """

        // configure the Web View
        mapWebView.settings.javaScriptEnabled = true
        // File access lets the file URL load, while the next two settings deny pages loaded from
        // file URLs access to other file or cross-origin content.
        mapWebView.settings.setAllowFileAccess(true);
        mapWebView.settings.setAllowUniversalAccessFromFileURLs(false)
        mapWebView.settings.setAllowFileAccessFromFileURLs(false)
        mapWebView.webViewClient = object : WebViewClient() {
            // Helpers are injected again after every finished load, so they exist only once the
            // page has loaded; page scripts that run earlier cannot call them.
            override fun onPageFinished(view: WebView?, url: String?) {
                // Javascript injection
                view?.loadUrl("javascript:" + auraJavaScriptNavInterface)
                view?.loadUrl("javascript:" + auraUserUpdateJavaScriptInterface)
                view?.loadUrl("javascript:" + auraProfilePictureUpdateJavaScriptInterface)
                view?.loadUrl("javascript:" + auraSignoutUserUpdateJavaScriptInterface)
                view?.loadUrl("javascript:" + auraUserPushPermissionJavaScriptInterface)
                view?.loadUrl("javascript:" + auraObjectGotoPermissionJavaScriptInterface)
                super.onPageFinished(view, url)
            }
        }

        // configure the Chrome Browser
        val chromeClient = WebChromeClient()
        // Add the interface to the WebView
        mapWebView.addJavascriptInterface(WebAppInterface(this), "Aura")
        mapWebView.webChromeClient = chromeClient

        // Load the page into the web view
        val mapPath = "file:///" + indexFile.absolutePath
        // The bridge and both clients are set before this load, so the first page gets the Aura
        // object and the injected helpers.
        mapWebView.loadUrl(mapPath)
    }

    /**
     * Called from postMessage, which runs on a WebView thread rather than the main thread, so the
     * navigation is launched on Dispatchers.Main.
     */
    fun gotoObject(id: Int, type: String, name: String) {
        CoroutineScope(Dispatchers.Main).launch {
            val item = ContentListItem(id, type, 0)
            findNavController().navigate(R.id.action_nav_floor_plan_to_nav_track,
                bundleOf("TrackItem" to item, "objectName" to name, "guideId" to guideId)
            )
        }
    }

    /**
     * Holds a reference to its fragment so that bridge messages can drive that fragment's
     * navigation.
     */
    class WebAppInterface(val fragment: FloorPlanFragment) {

        @JavascriptInterface
        fun postMessage(type: String, json: String) {
            // JSONObject throws on malformed JSON, and the catch below then drops the message
            // without printing it.
            try {
                val jsonObject = JSONObject(json)
                // Only "object" triggers an action; every other message type is parsed and printed
                // but otherwise ignored.
                when (type) {
                    "object" -> {
                        // optInt yields 0 for a missing or non-numeric id; for example,
                        // {"type":"exhibit","name":"Hall"} leads to gotoObject(0, "exhibit",
                        // "Hall").
                        val id = jsonObject.optInt("id")
                        val objectType = jsonObject.optString("type", "")
                        val objectName = jsonObject.optString("name", "")
                        fragment.gotoObject(id, objectType, objectName)
                    }
                }
                // Runs for every message that parses, whatever its type.
                System.out.print(json)

            } catch (e : Exception) {
                // malformed messages are ignored
            }
        }
    }
}
