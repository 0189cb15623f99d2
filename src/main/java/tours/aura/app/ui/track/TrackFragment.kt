/*
 * Runs the screen for one audio track: it reads the navigation arguments, builds an
 * AuraAudioPlayer and a TrackAdapter, and sends every action the adapter reports through one
 * callback keyed by strings. Loading the guide starts the track request, and also the object
 * detail request for objects. A successful result fills the adapter, records history and
 * analytics, and starts the audio. Player callbacks change one shared AuraTrackInfo in place and
 * push it back to the adapter, so the player and the adapter must both exist before any callback
 * fires. onStop stops playback and closes the analytics chapter, and a beacon popup can swap in a
 * nearby object.
 */
package tours.aura.app.ui.track

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.audio.AudioAttributes
import com.squareup.picasso.Picasso

import tours.aura.app.NavigationBarStyle
import tours.aura.app.NavigationStyleListener
import tours.aura.app.R
import tours.aura.app.data.AuraTrack
import tours.aura.app.data.ContentListItem
import tours.aura.app.data.GuideObject
import tours.aura.app.manager.AppAnalytics
import tours.aura.app.manager.AppLocalisation
import tours.aura.app.manager.AuraAudioPlayer
import tours.aura.app.manager.AuraPlayerAnalytics
import tours.aura.app.manager.HistoryManager
import tours.aura.app.ui.tour.MoreDialogFragment
import tours.aura.app.webservice.Result

class TrackFragment : Fragment() {

    lateinit var recyclerView: RecyclerView
    /**
     * Null when the "TrackItem" argument is missing or not a ContentListItem, and then no track or
     * object detail is requested.
     */
    var trackItem: ContentListItem? = null
    var guideId = 0
    var objectName = ""
    /**
     * A referer of "tour" makes refererId count as the tourId in player analytics, and any other
     * referer sends a null tourId.
     */
    var referer = ""
    var refererId = 0
    /**
     * Stays empty until the guide loads, so a map navigation made before that passes an empty
     * guideName.
     */
    var guideName = ""
    private lateinit var trackViewModel: TrackViewModel
    lateinit var adapter: TrackAdapter
    /**
     * One instance is shared with the adapter. Player callbacks change its fields in place and
     * then hand it over again through updateTrackInfo.
     */
    var trackInfo = AuraTrackInfo(0, 0, false)
    /**
     * Property initialisers run while the fragment is being constructed, before it is attached, so
     * context is null here and this starts as SpeakerPhone.
     */
    var speakerType = currentSpeaker()
    lateinit var player: AuraAudioPlayer
    /**
     * Holds the style last sent to the activity, so the scroll listener calls it only when the 320
     * threshold is crossed.
     */
    lateinit var navigationStyle: NavigationBarStyle

    lateinit var beaconImageView: ImageView
    lateinit var beaconTextView: TextView
    lateinit var beaconDismissButton: Button
    lateinit var beaconListenButton: Button
    lateinit var beaconNotificationContainer: ConstraintLayout
    lateinit var beaconPopupBackground: FrameLayout

    /**
     * Falls back to SpeakerPhone when there is no context. It reports HeadPhone whenever the
     * speakerphone is off, and never Earphone.
     */
    fun currentSpeaker() : SpeakerType {
        return context?.let {
            val audioManager = it.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (audioManager.isSpeakerphoneOn) {
                SpeakerType.SpeakerPhone
            } else {
                SpeakerType.HeadPhone
            }
        } ?: SpeakerType.SpeakerPhone
    }

    /**
     * Earphone gets speech attributes with the voice call usage, which plays on the earpiece, and
     * every other type gets music. The true flag lets the player handle audio focus, which it does
     * for media alone. Redraws the whole list, so player and adapter must already exist.
     */
    fun changeAudioRoute(type : SpeakerType) {
        if (type == SpeakerType.Earphone) {
            player.player.audioComponent?.setAudioAttributes(
                AudioAttributes.Builder().setContentType(C.CONTENT_TYPE_SPEECH)
                    .setUsage(C.USAGE_VOICE_COMMUNICATION).build(),
                false
            )
        } else {
            player.player.audioComponent?.setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA)
                    .setContentType(C.CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA).build(),
                true
            )
        }
        speakerType = type
        adapter.speakerType = speakerType
        adapter.notifyDataSetChanged()
    }

    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Arguments are read again each time the view is created. A safe cast leaves trackItem
        // null if the extra has another type.
        trackItem = arguments?.getSerializable("TrackItem") as? ContentListItem
        guideId = arguments?.getInt("guideId") ?: 0
        objectName = arguments?.getString("objectName") ?: ""
        referer = arguments?.getString("referer") ?: ""
        refererId = arguments?.getInt("refererId") ?: 0

        trackViewModel = ViewModelProvider(this).get(TrackViewModel::class.java)

        // Starts LIGHT to match an unscrolled list, with a scroll offset of 0.
        navigationStyle = NavigationBarStyle.LIGHT

        AppAnalytics.sendView(this, "Player")

        // The lambdas below read fields when they fire, not when they are built. So player and
        // adapter only need to be initialised by the time an action or callback runs.

        val moreFunction : (String) -> Unit = {
            if (it == "share") {
                shareTrack()
            } else if (it == "report") {
                reportTrack()
            }
        }

        // Handles the adapter's actions. param is a chapter id for "otherTrack", absolute
        // milliseconds for "seek" and "ear" for an earpiece route, and any action not listed is
        // ignored.
        val trackFunction : (String, String?) -> Unit = {
            action, param ->
            when (action) {
                "playPause" -> {
                    // Toggles on the player's current state and reports the matching start or stop
                    // to player analytics when a context is present.
                    if (player.isPlaying) {
                        player.pause()
                        context?.let {
                            AuraPlayerAnalytics.getInstance(it).playerStopedPlaying()
                        }

                    } else {
                        player.play()
                        context?.let {
                            AuraPlayerAnalytics.getInstance(it).playerStartedPlaying()
                        }
                    }
                }
                "rewind" -> {
                    // With no activity the runnable is never posted, so the skip is silently
                    // dropped.
                    activity?.runOnUiThread {
                        player.seek(-15000)
                    }
                }
                "forward" -> {
                    activity?.runOnUiThread {
                        player.seek(15000)
                    }
                }
                "otherTrack" -> {
                    val navController = findNavController()
                    // A null param falls back to 0. A non-numeric param throws
                    // NumberFormatException.
                    val id = param?.toInt() ?: 0
                    val track = adapter.track
                    // Searches only the sections of the guide object currently loaded in the
                    // adapter. When no id matches, nothing is navigated.
                    val chapter = track?.guideObject?.section?.items?.firstOrNull { it.id == id }

                    // Opens a new track screen for the chapter with referer "main" and the guide
                    // as refererId, so its analytics carry no tourId.
                    chapter?.let { navController.navigate(R.id.nav_track, bundleOf("TrackItem" to ContentListItem(it.id, "chapter", 0), "objectName" to it.name, "guideId" to guideId, "referer" to "main", "refererId" to guideId)) }
                }
                "map" -> {
                    val navController = findNavController()
                    // Without a trackItem, both objectId and refererId are sent as 0.
                    navController.navigate(R.id.action_nav_track_to_nav_floor_plan, bundleOf(
                        "guideId" to guideId,
                        "objectId" to (trackItem?.id ?: 0),
                        "guideName" to guideName,
                        "referer" to "object",
                        "refererId" to (trackItem?.id ?: 0)
                    ))
                }
                "more" -> {
                    // moreFunction acts only on "share" and "report" and ignores any other choice
                    // the dialog returns.
                    val dialog = MoreDialogFragment("What do you want to do?", action = moreFunction)
                    dialog.show(parentFragmentManager, "more")
                }
                "seek" -> {
                    // param is an absolute position parsed inside the runnable, so a non-numeric
                    // value throws on the UI thread.
                    if (param != null) {
                        activity?.runOnUiThread {
                            val millisecond = param.toLong()
                            player.seekTo(millisecond)
                        }
                    }
                }
                "audioRoute" -> {
                    // Any param other than "ear" selects SpeakerPhone, so this action never picks
                    // HeadPhone.
                    val route = if (param=="ear") SpeakerType.Earphone else SpeakerType.SpeakerPhone
                    changeAudioRoute(route)
                }
            }
        }

        // Each callback reads adapter when it fires, so it works as long as the adapter is built
        // below before the player reports anything.
        context?.let {
            player = AuraAudioPlayer(it)

            player.playerPlaying = { isPlaying: Boolean ->
                trackInfo.isPlaying = isPlaying
                adapter.updateTrackInfo(trackInfo)
            }

            // Fires once the media is ready. The duration also feeds analytics as a float, for
            // example 95000 becomes 95000.0.
            player.playerReady = { position: Long, duration: Long ->
                trackInfo.duration = duration
                trackInfo.position = position
                adapter.updateTrackInfo(trackInfo)
                context?.let {
                    AuraPlayerAnalytics.getInstance(it).totalDuration = duration.toFloat()
                }
            }

            player.playerPositionChanged = { position: Long, isPlaying: Boolean ->
                trackInfo.position = position
                trackInfo.isPlaying = isPlaying
                adapter.updateTrackInfo(trackInfo)
            }

            // trackInfo is reset before the UI update, so the list shows position 0 and not
            // playing. The seek and pause make the next play start from the beginning.
            player.playerFinished = {
                trackInfo.isPlaying = false
                trackInfo.position = 0
                player.seekTo(0)
                adapter.updateTrackInfo(trackInfo)
                player.pause()

            }
        }

        val root = inflater.inflate(R.layout.fragment_track, container, false)

        // The adapter starts with a null track and has no content until load is called from the
        // observers below.
        context?.let { adapter = TrackAdapter(it, null, trackInfo = trackInfo, speakerType = speakerType, actionListener = trackFunction) }
        recyclerView = root.findViewById(R.id.tagsRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        beaconNotificationContainer = root.findViewById(R.id.beaconPopupContainer)
        beaconDismissButton = root.findViewById(R.id.beaconFoundDismissButton)
        beaconImageView = root.findViewById(R.id.beaconFoundImageView)
        beaconListenButton = root.findViewById(R.id.beaconFoundPlayButton)
        beaconTextView = root.findViewById(R.id.beaconFoundTextview)
        beaconPopupBackground = root.findViewById(R.id.beaconPopupBackground)

        val listener = activity as? NavigationStyleListener
        listener?.changeNavigationBarTitle(objectName)

        // When the offset rises past 320 the bar turns DARK, called with true. When it drops to
        // 320 or below it turns LIGHT, called with false. For example, offsets 100 then 400 then
        // 200 give one call at 400 and one at 200.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                println(recyclerView.computeVerticalScrollOffset().toString())
                val offset = recyclerView.computeVerticalScrollOffset()

                listener?.let {
                    if (320 < offset) {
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
        })

        // Registered before getGuide(guideId) runs. Each guide emission adds a new track observer
        // and, for objects, a new object detail observer.
        trackViewModel.getGuide().observe(viewLifecycleOwner, { guide ->
            if (guide != null) {
                guideName = guide.name
                adapter.guide = guide
            }
            // The track is requested even when the guide is null. In that case guideName and
            // adapter.guide keep their earlier values.
            trackItem?.let { trackItem ->
                trackViewModel.getTrack(guide, trackItem)
                    .observe(viewLifecycleOwner, { result ->
                        when (result.status) {
                            Result.Status.SUCCESS -> {
                                listener?.let {
                                    it.showLoading(false)
                                }

                                result.data?.let {
                                    it.guideName = guideName
                                    // The map flag needs all three conditions. An on-display
                                    // object in a guide with a floor plan gives true, and a
                                    // chapter always gives false.
                                    val floorPlan = guide?.floorPlan != null
                                    val isObject = this@TrackFragment.trackItem?.type == "object"
                                    val onDisplay = it.guideObject?.onDisplay ?: false

                                    //Save to history
                                    val manager = HistoryManager(context)
                                    // A visit is recorded for each SUCCESS emission, so repeated
                                    // emissions record repeated visits.
                                    manager.recordTrackVisit(
                                        it.item.id,
                                        it.title ?: "",
                                        it.picture ?: "",
                                        it.item.type,
                                        guideId
                                    )
                                    context?.let { ctx -> AppAnalytics.sendTrack(ctx, guideId, it.item, it.title ?: "", referer, refererId) }

                                    adapter.load(it, floorPlan && isObject && onDisplay)
                                }

                                // Audio starts only after the adapter is loaded. A result without
                                // audioUrl leaves the player idle.
                                result.data?.audioUrl?.let {
                                    loadAudio(it)
                                }
                            }

                            Result.Status.LOADING -> {
                                listener?.let {
                                    it.showLoading(true)
                                }
                            }

                            Result.Status.ERROR -> {
                                listener?.let {
                                    it.showLoading(false)
                                }
                            }
                        }
                    })

            // Object detail also calls adapter.load, so whichever SUCCESS arrives last decides
            // what the adapter shows.
            if (trackItem.type == "object") {
                    trackViewModel.getObjectDetail(trackItem)
                        .observe(viewLifecycleOwner, { result ->
                            when (result.status) {
                                Result.Status.SUCCESS -> {
                                    result.data?.let {
                                        it.guideName = guideName
                                        val floorPlan = guide?.floorPlan != null
                                        val onDisplay = it.guideObject?.onDisplay ?: false
                                        val isObject = this@TrackFragment.trackItem?.type == "object"
                                        adapter.load(it, floorPlan && isObject && onDisplay)
                                    }
                                }

                                Result.Status.LOADING -> {}

                                Result.Status.ERROR -> {}
                            }
                        })
                }
            }
        })



        // Starts the guide fetch that the observer above waits for.
        trackViewModel.getGuide(guideId)

        return root
    }

    /**
     * Sets playerPlaying to the same handler onCreateView installs. The analytics chapter is keyed
     * by the item type, and an unknown type skips analytics but still loads the audio.
     */
    fun loadAudio(url: String) {
        player.playerPlaying = { isPlaying: Boolean ->
            trackInfo.isPlaying = isPlaying
            adapter.updateTrackInfo(trackInfo)
        }
        //handle analytics on player
        context?.let {
            // For example, referer "tour" with refererId 7 sends tourId 7, and any other referer
            // sends null.
            val tourId = if (referer == "tour") refererId else null
            when (trackItem?.type) {
                "chapter" -> {
                    AuraPlayerAnalytics.getInstance(it).startChapter(chapterId = trackItem?.id, tourId = tourId, refererType = referer, refererId = refererId)
                }
                "collection" -> {
                    AuraPlayerAnalytics.getInstance(it).startChapter(collectionId = trackItem?.id, tourId = tourId, refererType = referer, refererId = refererId)
                }
                "object" -> {
                    AuraPlayerAnalytics.getInstance(it).startChapter(objectId = trackItem?.id, tourId = tourId, refererType = referer, refererId = refererId)
                }
                "room" -> {
                    AuraPlayerAnalytics.getInstance(it).startChapter(roomId = trackItem?.id, tourId = tourId, refererType = referer, refererId = refererId)
                }
            }
        }
        player.loadAudio(url)
    }

    override fun onStop() {
        super.onStop()
        // player is lateinit and created only when a context was present in onCreateView.
        player.stop()
        context?.let {
            AuraPlayerAnalytics.getInstance(it).finishChapter()
        }
    }

    fun shareTrack() {
        // Shares a fixed link as plain text, with a localised title.
        val shareIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, "https://share.example")
            putExtra(Intent.EXTRA_TITLE, AppLocalisation.resources.get(R.string.check_out_aura))
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }

        startActivity(Intent.createChooser(shareIntent, null))
    }

    fun reportTrack() {

        // Reports the type and id of trackItem but uses objectName as the content name. Without a
        // trackItem nothing happens.
        trackItem?.let {
            val contentType = it.type
            val contentId = it.id

            val reportBundle = bundleOf("type" to contentType,
                "contentId" to contentId,
                "contentName" to objectName)
            val reportController = findNavController()

            reportController.navigate(R.id.action_nav_guide_to_nav_report, reportBundle)
        }
    }

    /**
     * Shows a popup for a nearby object. Listen replaces the adapter's content with that object
     * and plays its introduction audio, and both buttons hide the popup.
     */
    fun showBeaconNotification(foundObject : GuideObject) {
        if (foundObject.picture != null) {
            // With no picture, the image view keeps whatever it showed before.
            Picasso.get().load(foundObject.picture).into(beaconImageView)
        }

        beaconTextView.text = "${foundObject.name} ${AppLocalisation.resources.get(R.string.is_nearby)}"
        // Listeners are set again on every call, so they act on the latest foundObject.
        beaconListenButton.setOnClickListener {
            val track = AuraTrack(item = ContentListItem(foundObject.id, "object", 0), guideObject = foundObject)
            track.guideName = guideName
            // The object check is not needed here because the item is built with type "object".
            val floorPlan = adapter.guide?.floorPlan != null
            val onDisplay = track.guideObject?.onDisplay ?: false
            adapter.load(track, floorPlan && onDisplay)
            // Audio changes only when the introduction and its audio both exist. Otherwise the
            // adapter shows the new object while the player keeps the old audio.
            foundObject.introduction?.let {
                it.audio?.let { audio -> loadAudio(audio) }
            }
            beaconNotificationContainer.visibility = View.GONE
            beaconPopupBackground.visibility = View.GONE
        }

        beaconDismissButton.setOnClickListener {
            beaconNotificationContainer.visibility = View.GONE
            beaconPopupBackground.visibility = View.GONE
        }

        beaconNotificationContainer.visibility = View.VISIBLE

        beaconPopupBackground.visibility = View.VISIBLE
    }
}
