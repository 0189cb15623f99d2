/*
 * Shows one guide as a vertical list of sections, using the guide id, name, image and beacon flag
 * read from the fragment arguments. onCreateView builds three callbacks and hands two of them to
 * GuideSectionAdapter: row taps and section actions both turn into navigation bundles, and the
 * "more" menu feeds back into share or report. It then observes the view model's guide result to
 * fill the adapter and toggles the navigation bar style as the list scrolls. onStart runs on every
 * return to the screen: it fetches search keywords each time, but navigates to beacon info at most
 * once per fragment instance.
 */
package tours.aura.app.ui.guide

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tours.aura.app.KeypadActivity
import tours.aura.app.MainActivity
import tours.aura.app.NavigationBarStyle
import tours.aura.app.NavigationStyleListener
import tours.aura.app.R
import tours.aura.app.data.ContentListItem
import tours.aura.app.manager.AppAnalytics
import tours.aura.app.manager.AppLocalisation
import tours.aura.app.manager.AssetManager
import tours.aura.app.manager.ContentManager
import tours.aura.app.webservice.GuideWebApi
import tours.aura.app.webservice.NetworkCall
import tours.aura.app.webservice.Result

class GuideFragment : Fragment() {
    private lateinit var guideViewModel: GuideViewModel

    lateinit var recyclerView: RecyclerView
    lateinit var adapter: GuideSectionAdapter
    /**
     * Stays null only when the fragment has no arguments at all; a bundle without the key yields 0
     * from getInt.
     */
    var guideId: Int? = null
    var guideName: String = ""
    var guideImage: String = ""
    lateinit var navigationStyle: NavigationBarStyle
    /**
     * Guards the one-time beacon info navigation in onStart, so coming back to this screen does
     * not open it again.
     */
    var shownBeaconInfo: Boolean = false
    var hasBeacon: Boolean = false

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        guideId = arguments?.getInt("guideId")
        guideName = arguments?.getString("guideName") ?: ""
        // Bundle.getBoolean already returns false when the key is missing; the elvis covers a
        // missing bundle.
        hasBeacon = arguments?.getBoolean("hasBeacon") ?: false
        guideImage = arguments?.getString("guideImage") ?: ""

        guideViewModel = ViewModelProvider(this).get(GuideViewModel::class.java)

        // Starting value the scroll listener compares against, so that the first call it makes is
        // the switch to DARK.
        navigationStyle = NavigationBarStyle.LIGHT
        AppAnalytics.sendView(this, "Guide")
        // For "objects" the whole item is passed to the track screen. Any other type goes to the
        // tour screen with only item.id and the type string.
        val onItemSelected: (ContentListItem, String, String) -> Unit = { item, name, type ->
            if (type == "objects") {
                val bundle =
                        bundleOf(
                                "TrackItem" to item,
                                "objectName" to name,
                                "guideId" to guideId,
                                "referer" to "main",
                                "refererId" to (guideId ?: 0)
                        )
                findNavController().navigate(R.id.action_nav_guide_to_nav_track, bundle)
            } else {
                val bundle =
                        bundleOf(
                                "tourId" to item.id,
                                "tourName" to name,
                                "guideId" to (guideId ?: 0),
                                "type" to type,
                                "referer" to "main",
                                "refererId" to (guideId ?: 0)
                        )
                findNavController().navigate(R.id.action_nav_guide_to_tourFragment, bundle)
            }
        }
        // Receives the strings chosen in the "more" dialog; any other string is ignored.
        val onAction: (String) -> Unit = { action ->
            if (action == "share") {
                shareTour()
            } else if (action == "report") {
                reportTour()
            }
        }
        // Dispatches on the action string from the section adapter; an unknown action does
        // nothing. name and id are only read by "see_all".
        val onSectionAction: (String, String?, Int?) -> Unit = { action, name, id ->
            when (action) {
                "keypad" -> {
                    activity?.let { activity ->
                        val intent = Intent(activity, KeypadActivity::class.java)
                        intent.putExtra("guideId", guideId ?: 0)

                        // Started from the hosting activity, so the result comes back to the
                        // activity under MainActivity.KEYPAD_SEARCH, not to this fragment.
                        activity.startActivityForResult(intent, MainActivity.KEYPAD_SEARCH)
                    }
                }
                "search" -> {
                    val bundle =
                            bundleOf(
                                    "guideId" to guideId,
                                    "referer" to "main",
                                    "refererId" to (guideId ?: 0)
                            )
                    findNavController()
                            .navigate(R.id.action_nav_guide_to_searchFragment, bundle)
                }
                "more" -> {
                    tours.aura.app.ui.tour.MoreDialogFragment("What do you want to do?", onAction).show(
                            parentFragmentManager,
                            "more"
                    )
                }
                "see_all" -> {
                    if (name == "objects") {
                        val bundle =
                                bundleOf(
                                        "guideId" to guideId,
                                        "sectionId" to id,
                                        "referer" to "main",
                                        "refererId" to (guideId ?: 0)
                                )
                        findNavController().navigate(R.id.action_nav_guide_to_nav_objects, bundle)
                    } else {
                        // sectionIndex is the position of the first section whose sectionType
                        // equals name. It is -1 when none matches, and null when the guide or its
                        // sections are not loaded yet.
                        val bundle =
                                bundleOf(
                                        "guideId" to guideId,
                                        "sectionIndex" to
                                                (guideViewModel.getGuide()?.sections?.indexOfFirst {
                                                    it.sectionType == name
                                                })
                                                        ?.toInt(),
                                        "referer" to "main",
                                        "refererId" to (guideId ?: 0)
                                )
                        // A null value stored by bundleOf makes getInt fall back to -1, so both
                        // "not loaded" and "no match" skip the navigation. For example, sections
                        // of types [objects, tours] with name "tours" give 1 and navigate.
                        val sectionIndex = bundle.getInt("sectionIndex", -1)
                        if (sectionIndex > -1) {
                            findNavController()
                                    .navigate(R.id.action_nav_guide_to_nav_tourlist, bundle)
                        }
                    }
                }
                "floor_plan" -> {
                    val bundle =
                            bundleOf(
                                    "guideId" to guideId,
                                    "guideName" to guideName,
                                    "referer" to "main",
                                    "refererId" to (guideId ?: 0)
                            )
                    findNavController().navigate(R.id.action_nav_guide_to_nav_floor_plan, bundle)
                }
            }
        }
        val view = inflater.inflate(R.layout.fragment_guide, container, false)

        context?.let { ctx -> adapter = GuideSectionAdapter(ctx, guideImage, onItemSelected, onSectionAction) }
        recyclerView = view.findViewById(R.id.guide_recycleView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        // Null when the activity does not implement NavigationStyleListener; the title, style,
        // loading and error calls are then all skipped.
        val navigationStyleListener = this.activity as? NavigationStyleListener
        navigationStyleListener?.changeNavigationBarTitle(guideName)

        recyclerView.addOnScrollListener(
                object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        println(recyclerView.computeVerticalScrollOffset().toString())
                        // Offset in pixels from the top of the list content.
                        val scrollYDistance = recyclerView.computeVerticalScrollOffset()
                        navigationStyleListener?.let { listener ->
                            if (scrollYDistance > 80) {
                                if (navigationStyle == NavigationBarStyle.LIGHT) {
                                    navigationStyle = NavigationBarStyle.DARK
                                    listener.changeNavigationBarStyle(navigationStyle, true)
                                }
                            } else {
                                if (navigationStyle == NavigationBarStyle.DARK) {
                                    navigationStyle = NavigationBarStyle.LIGHT
                                    listener.changeNavigationBarStyle(navigationStyle, false)
                                }
                            }
                        }
                    }
                }
        )

        guideId?.let {
            // Observing with viewLifecycleOwner ties the observer to this view, so a recreated
            // view registers a fresh one.
            guideViewModel.getGuide(it).observe(viewLifecycleOwner) { result ->
                when (result.status) {
                    Result.Status.ERROR -> {
                        navigationStyleListener?.showLoading(false)
                        // 10 and the title are passed as they stand; the message falls back when
                        // the API error or its message is null.
                        navigationStyleListener?.showError(10, "Error", result.apiError?.message ?: "Something went wrong")
                    }
                    Result.Status.LOADING -> {
                        // With a beacon the loading indicator is never shown, while SUCCESS and
                        // ERROR still hide it.
                        if (!hasBeacon) {
                            navigationStyleListener?.showLoading(true)
                        }
                    }
                    Result.Status.SUCCESS -> {
                        navigationStyleListener?.showLoading(false)
                        result.data?.apply {
                            adapter.load(this)
                            // A map download is started only when the loaded guide has a floor
                            // plan and AssetManager.instance is set.
                            floorPlan?.let {
                                AssetManager.instance?.downloadMap(context, id, it)
                            }
                        }
                    }
                }
            }

            // Sent once per view creation, whatever the outcome of the guide request.
            context?.let { ctx -> AppAnalytics.sendGuide(ctx, it, guideName) }
        }

        return view
    }

    override fun onStart() {
        super.onStart()
        
        // A new client and request are made on each onStart, so keywords are fetched again every
        // time the fragment becomes visible.
        val guideWebApi = GuideWebApi.create()
        if (guideId != null)
            // Observed with the fragment's own lifecycle rather than the view's. searchResult.data
            // is passed on even when it is null.
            context?.let { ctx ->
                NetworkCall<Array<String>>().makeCall(
                    guideWebApi.searchFilters(guideId)
                )
                    .observe(
                        this@GuideFragment
                    ) { searchResult ->
                        ContentManager.getInstance(
                            ctx
                        ).setKeyWords(
                            guideId,
                            searchResult.data
                        )
                    }
            }
        
        if (hasBeacon && !shownBeaconInfo) {
            // Set before the coroutine runs, so a quick second onStart cannot queue a second
            // navigation.
            shownBeaconInfo = true
            // This scope is not bound to the fragment's lifecycle. The navigation runs on the main
            // thread 50 ms after onStart instead of inside it.
            CoroutineScope(Dispatchers.Main).launch {
                val bundle = bundleOf(
                        "museumName" to guideName,
                        "museumImage" to guideImage
                )
                delay(50)
                findNavController().navigate(
                        R.id.action_nav_guide_to_beaconInfoFragment,
                        bundle
                )
            }
        }
    }

    fun shareTour() {
        // Shares a fixed text link with a localised title, not content built from this guide.
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, "https://aura.tours")
            putExtra(Intent.EXTRA_TITLE, AppLocalisation.resources.get(R.string.check_out_aura))
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }

        // A null title lets the system chooser use its default heading.
        val shareIntent = Intent.createChooser(sendIntent, null)
        startActivity(shareIntent)
    }

    fun reportTour() {
        // The report screen gets content type "guide" and id 0 when guideId is null.
        val bundle =
                bundleOf(
                        "type" to "guide",
                        "contentId" to (guideId ?: 0),
                        "contentName" to guideName
                )
        findNavController().navigate(R.id.action_nav_guide_to_nav_report, bundle)
    }

    /**
     * A two-item list dialog that maps the tapped row to a string and passes it to action; message
     * is not shown by onCreateDialog.
     */
    class MoreDialogFragment(val message: String, val action: (action: String) -> Unit) :
            DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Building needs an attached activity; without one an IllegalStateException is thrown.
            return activity?.let {
                val items =
                        arrayOf(
                                AppLocalisation.resources.get(R.string.share),
                                AppLocalisation.resources.get(R.string.report)
                        )
                val builder = AlertDialog.Builder(it)
                builder.setTitle(AppLocalisation.resources.get(R.string.more))
                        .setItems(items) { _, which ->
                            when (which) {
                                0 -> action("share")
                                1 -> action("report")
                            }
                        }
                builder.create()
            }
                    ?: throw IllegalStateException("Activity cannot be null")
        }

        fun updateStatus(text: String) {
            // Returns without change when the dialog has not been created yet or is not an
            // AlertDialog.
            val alertDialog: AlertDialog = dialog as? AlertDialog ?: return
            alertDialog.setMessage(text)
        }
    }
}
