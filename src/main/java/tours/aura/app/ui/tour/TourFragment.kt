/*
 * Shows one tour of a guide as a list of sections and handles the actions the user takes on it.
 * When the view is created, it reads the navigation arguments and asks TourViewModel whether the
 * guide is stored locally. It then loads the guide from the local store or from the web, and only
 * after a guide arrives does it request the tour. Once the tour arrives it records the visit in
 * history and hands tour and guide to TourSectionAdapter. The adapter's clicks come back through
 * onTrackClicked and onButtonClicked, which open a track, show a menu dialog, download missing
 * assets or delete downloaded files, while scrolling switches the host's navigation bar between
 * light and dark.
 */
package tours.aura.app.ui.tour

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import tours.aura.app.NavigationBarStyle
import tours.aura.app.NavigationStyleListener
import tours.aura.app.R
import tours.aura.app.data.AuraTour
import tours.aura.app.data.AuraTrack
import tours.aura.app.data.ContentListItem
import tours.aura.app.database.AppDatabase
import tours.aura.app.manager.AppAnalytics
import tours.aura.app.manager.AppLocalisation
import tours.aura.app.manager.AuraDownloadManager
import tours.aura.app.manager.HistoryManager
import tours.aura.app.webservice.Result

class TourFragment : Fragment() {

    /**
     * Assigned in onCreateView only when the fragment has a context; the download-complete and
     * delete paths call notifyDataSetChanged on it to redraw the list.
     */
    lateinit var adapter: TourSectionAdapter
    lateinit var recyclerView: RecyclerView
    /**
     * Holds the style last sent to the host, so the scroll listener calls changeNavigationBarStyle
     * only when the offset crosses the threshold and not on every scroll event.
     */
    lateinit var navigationStyle: NavigationBarStyle
    var referer: String = ""
    var refererId: Int = 0
    var tourId: Int = 0
    var guideId: Int = 0
    /**
     * Set from adapter.load once the tour loads and null until then, so "start" and "download" do
     * nothing and reportTour sends a null name before loading finishes.
     */
    var auraTour: AuraTour? = null

    private lateinit var tourViewModel: TourViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Missing arguments fall back to id 0, an empty name and the type "tours"; type is stored
        // with the history record.
        guideId = arguments?.getInt("guideId") ?: 0
        tourId = arguments?.getInt("tourId") ?: 0
        val tourName = arguments?.getString("tourName") ?: ""
        val type = arguments?.getString("type") ?: "tours"
        referer = arguments?.getString("referer") ?: ""
        refererId = arguments?.getInt("refererId") ?: 0
        // Scoped to this fragment, so the view model and its LiveData outlive a recreated view.
        tourViewModel = ViewModelProvider(this).get(TourViewModel::class.java)
        navigationStyle = NavigationBarStyle.LIGHT
        val rootView = inflater.inflate(R.layout.fragment_tour, container, false).apply {

            recyclerView = findViewById(R.id.tourRecyclerView)
            recyclerView.layoutManager = LinearLayoutManager(this@TourFragment.context)
            val nav = activity as? NavigationStyleListener
            nav?.changeNavigationBarTitle(tourName)
            this@TourFragment.context?.also {
                adapter = TourSectionAdapter(it, null, false, onTrackClicked, onButtonClicked)
            }
            recyclerView.adapter = adapter
            // Second stage of loading, fed by getGuide or getGuideFromWeb below; a null guide only
            // clears the spinner.
            tourViewModel.guide.observe(viewLifecycleOwner) { guide ->
                nav?.showLoading(false)
                guide?.also {
                    // The tour is observed only once a guide exists, because adapter.load needs
                    // both; getGuideTour below starts the request.
                    tourViewModel.tour.observe(viewLifecycleOwner)  {
                        if (it.status == Result.Status.SUCCESS) {
                            nav?.showLoading(false)
                            it.data?.also { data ->
                                this@TourFragment.context?.let { context ->
                                    HistoryManager(context).recordTourVisit(
                                        data.id,
                                        data.name,
                                        data.picture ?: "",
                                        type,
                                        guideId
                                    )
                                }
                                // load builds the sections and returns the AuraTour that the
                                // button handlers use later.
                                auraTour = adapter.load(data, guide)
                            }
                        } else if (it.status == Result.Status.LOADING) {
                            // Loading
                            nav?.showLoading(true)
                        } else if (it.status == Result.Status.ERROR) {
                            // Error
                            nav?.showLoading(false)
                        }
                    }
                    tourViewModel.getGuideTour(guide, tourId)
                }
            }
            // Start of the loading chain: a locally stored guide is read with getGuide, and
            // otherwise it is fetched with getGuideFromWeb, and both results arrive at the guide
            // observer above.
            tourViewModel.checkGuideExists(guideId).observe(viewLifecycleOwner) { guide ->
                nav?.showLoading(true)
                guide?.apply {
                    tourViewModel.getGuide(guideId)
                } ?: run {
                    tourViewModel.getGuideFromWeb(guideId)
                }
            }

            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    println("" + recyclerView.computeVerticalScrollOffset().toString())
                    // Example: at offset 120 with style LIGHT the bar turns DARK with true passed,
                    // and scrolling back to 40 turns it LIGHT with false; an offset of exactly 80
                    // does not count as past the threshold.
                    val verticalOffset = recyclerView.computeVerticalScrollOffset()
                    nav?.apply {
                        if (verticalOffset > 80) {
                            if (navigationStyle == NavigationBarStyle.LIGHT) {
                                navigationStyle = NavigationBarStyle.DARK
                                changeNavigationBarStyle(navigationStyle, true)
                            }
                        } else {
                            if (navigationStyle == NavigationBarStyle.DARK) {
                                navigationStyle = NavigationBarStyle.LIGHT
                                changeNavigationBarStyle(navigationStyle, false)
                            }
                        }
                    }
                }
            })
        }
        // Reports a view of the "Tour" screen to analytics.
        AppAnalytics.sendView(this, "Tour")
        return rootView
    }

    /**
     * Rebuilds a ContentListItem from the track's id, type and order, and opens the track screen
     * with "tour" and tourId as referer so the track screen knows where it came from.
     */
    private val onTrackClicked: (AuraTrack) -> Unit = { auraTrack ->
        findNavController().navigate(
            R.id.action_nav_tour_to_nav_track,
            bundleOf(
                "TrackItem" to ContentListItem(auraTrack.item.id, auraTrack.item.type, auraTrack.item.order),
                "objectName" to (auraTrack.title ?: ""),
                "guideId" to guideId,
                "referer" to "tour",
                "refererId" to tourId
            )
        )
    }

    /**
     * The second callback argument is ignored, and any unrecognised type does nothing.
     */
    private val onButtonClicked: (String, String?) -> Unit = { type, _ ->
        when (type) {
            "start" -> auraTour?.trackList?.firstOrNull()?.apply {
                // Opens the first track of the loaded tour; if no tour has loaded or its track
                // list is empty, nothing happens.
                findNavController().navigate(
                    R.id.action_nav_tour_to_nav_track,
                    bundleOf(
                        "TrackItem" to item,
                        "objectName" to (title ?: ""),
                        "guideId" to guideId,
                        "referer" to "tour",
                        "refererId" to tourId
                    )
                )
            }
            "more" -> {
                // The dialog reports the chosen entry back through onMenuClicked.
                val dialog = MoreDialogFragment("What do you want to do?", onMenuClicked)
                dialog.show(parentFragmentManager, "more")
            }
            "download" -> context?.let {
                auraTour?.also { tour ->
                    if (!tour.hasDownloadedAssets()) {
                        // Only assets whose file is null or not on disk are queued, so a partly
                        // finished earlier download fetches just the rest.
                        val tasks = tour.assetList.filterNot { asset ->
                            asset.file?.exists() == true
                        }
                        // Progress comes back through onDownloadProgress as state strings.
                        AuraDownloadManager.getInstance(it).startService(tour, tasks, onDownloadProgress)
                    }
                }
            }
            "delete" -> deleteTour()
        }
    }
    
    /**
     * "starting" shows a dialog under the tag "downloads", and later states find it by that tag,
     * so if the dialog is missing their updates are dropped. A null progress is shown as 0, and
     * "complete" redraws the list so it reflects the downloaded state.
     */
    private val onDownloadProgress: (String, String, Int?) -> Unit = {
        state, message, progress ->
            when (state) {
                "starting" -> {
                    val diag = DownloadProgressDialogFragment(message)
                    diag.show(parentFragmentManager, "downloads")
                }
                "asset_download" -> {
                    val diag = parentFragmentManager.findFragmentByTag("downloads") as? DownloadProgressDialogFragment
                    diag?.updateStatus(message, progress ?: 0)
                }
                "complete" -> {
                    adapter.notifyDataSetChanged()
                    val diag = parentFragmentManager.findFragmentByTag("downloads") as? DownloadProgressDialogFragment
                    diag?.dismiss()
                }
            }
    }

    fun shareTour() {
        // Builds a plain send intent with fixed text and a localised title, then offers it through
        // the system chooser.
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, "https://guide-app.example")
            putExtra(Intent.EXTRA_TITLE, AppLocalisation.resources.get(R.string.check_out_aura))
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        val shareIntent = Intent.createChooser(sendIntent, null)
        startActivity(shareIntent)
    }

    private val onMenuClicked: (String) -> Unit = { event ->
        when (event) {
            "share" -> shareTour()
            "report" -> reportTour()
        }
    }

    fun reportTour() {
        // contentName is null if the tour has not finished loading.
        findNavController().navigate(R.id.action_nav_tour_to_nav_report, bundleOf(
            "type" to "tour",
            "contentId" to tourId,
            "contentName" to auraTour?.title
        ))
    }

    /**
     * Removes the download record for tourId first and then deletes each listed asset file that
     * still exists. The work runs on the IO dispatcher, and the list is redrawn on the main thread
     * afterwards. If no record exists, nothing is deleted but the list is still refreshed.
     */
    private fun deleteTour() {
        // Do the deletions in the background
        val downloadsDao = context?.let {
            // Without a context there is no database handle, and the whole deletion is skipped.
            AppDatabase.getInstance(it).downloadDao
        }
        downloadsDao?.also { dao ->
            CoroutineScope(Dispatchers.IO).launch {
                // Get the download record
                val download = dao.getItem(tourId)
                download?.also { dlRec ->
                    // Take the download record out of the database
                    dao.delete(dlRec)
                    // Loop around the assets and delete the files
                    dlRec.assetList.forEach { asset ->
                        asset.file?.also {
                            if (it.exists())
                                it.delete()
                        }
                    }
                }

                // Set the display back on the main thread
                CoroutineScope(Dispatchers.Main).launch {
                    // Views may only be touched on the main thread, hence the switch back from IO.
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

}
