/*
 * Builds the scrolling track screen as one RecyclerView list with a header, a player, an optional
 * transcript row, an info row and, when the track's object has a section with items, a section
 * title followed by one row per other track. The adapter keeps the current track, playback info,
 * speaker type, transcript flag and other-track count. getItemCount, getItemViewType and findTrack
 * all read that state to map a position to a row kind or a list item, so they must agree with each
 * other. load and updateTrackInfo replace that state and redraw the whole list. Each holder sends
 * user actions back as a string action plus an optional string parameter through one shared
 * listener.
 */
package tours.aura.app.ui.track

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import tours.aura.app.R
import tours.aura.app.data.AuraTrack
import tours.aura.app.data.Guide
import tours.aura.app.data.GuideChapter
import tours.aura.app.data.GuideFloor
import tours.aura.app.data.GuideRoom
import tours.aura.app.data.ObjectSection
import tours.aura.app.manager.AppLocalisation
import tours.aura.app.manager.AssetManager
import android.graphics.drawable.BitmapDrawable

/**
 * Every user action in the rows reaches actionListener with one of these action names: "map",
 * "more", "playPause", "rewind", "forward", "audioRoute" (param "ear" or "speaker"), "seek" (param
 * is the new progress) and "otherTrack" (param is the chosen chapter id).
 */
class TrackAdapter(
    val context: Context,
    var track: AuraTrack?,
    var trackInfo: AuraTrackInfo,
    var speakerType: SpeakerType,
    var isDescriptionExpanded: Boolean = false,
    val actionListener: (action: String, param: String?) -> Unit,
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Adds the description row at position 2 when true, which pushes every later row down by one.
     */
    var isTranscriptVisible = false
    /**
     * Controls whether the map button and the two can't-find labels are shown in the info row.
     */
    var hasFloorPlan = false
    /**
     * Read only by findFloor; while it is null, no floor can be found.
     */
    var guide: Guide? = null

    /**
     * Counts the section title row plus one row per section item, or 0 when there is nothing to
     * list; load sets it.
     */
    var otherTracksCount = 0

    class TrackHeaderViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val titleTextView: TextView = view.findViewById(R.id.trackTitleView)
        val trackImageView: ImageView = view.findViewById(R.id.trackImageView)
        val subTitleTextView: TextView = view.findViewById(R.id.trackSubtitleView)

        /**
         * Sets the title, the subtitle and the track picture from the track; nothing in this row
         * responds to a tap.
         */
        fun bindData(track: AuraTrack, context: Context) {
            titleTextView.text = track.title
            subTitleTextView.text = track.exhibitTrackTitle
            AssetManager.loadImage(context, track.picture, trackImageView, false)
        }
    }

    class TrackInfoViewHolder(view: View): RecyclerView.ViewHolder(view) {

        val locationTextView: TextView = view.findViewById(R.id.trackLocationTextView)
        val floorTextView: TextView = view.findViewById(R.id.trackFloorTextView)
        val collectionTextView: TextView = view.findViewById(R.id.trackCollectionTextView)
        val roomTextView: TextView = view.findViewById(R.id.trackRoomTextView)
        val mapButton: Button = view.findViewById(R.id.mapButton)
        val moreActionButton: ImageButton = view.findViewById(R.id.trackMoreActionButton)
        val cantFindDescLabel: TextView = view.findViewById(R.id.locateLabel)
        val cantFindLabel: TextView = view.findViewById(R.id.mapLabel)
        val publisherTextView: TextView = view.findViewById(R.id.publisherInfoTextView)
        val displayTextView: TextView = view.findViewById(R.id.displayTextView)
        val displayContainer: ConstraintLayout = view.findViewById(R.id.displayContainer)
        val collectionContainer: ConstraintLayout = view.findViewById(R.id.collectionContainer)

        val informationTextView: TextView = view.findViewById(R.id.informationLabel)
        val locationLabel: TextView = view.findViewById(R.id.locationLabel)
        val floorLabel: TextView = view.findViewById(R.id.floorLabel)
        val roomLabel: TextView = view.findViewById(R.id.roomLabel)
        val collectionLabel: TextView = view.findViewById(R.id.collectionLabel)
        val publisherLabel: TextView = view.findViewById(R.id.publisherInfoLabel)
        val displayLabel: TextView = view.findViewById(R.id.displayLabel)


        /**
         * Rewrites every label from AppLocalisation on each bind, so a change of language shows up
         * at the next redraw. The floor falls back to a lookup through the guide when the track
         * has no floor text.
         */
        fun bindData(adapter: TrackAdapter, track: AuraTrack,
                     hasFloorPlan: Boolean, actionListener: (action: String, param: String?) -> Unit) {
            cantFindLabel.text = AppLocalisation.resources[R.string.cant_find]
            cantFindDescLabel.text = AppLocalisation.resources[R.string.cant_find_exhibit]
            mapButton.text = AppLocalisation.resources[R.string.show_on_map]

            informationTextView.text = AppLocalisation.resources[R.string.information]
            locationLabel.text = AppLocalisation.resources[R.string.location]
            floorLabel.text = AppLocalisation.resources[R.string.floor]
            roomLabel.text = AppLocalisation.resources[R.string.room]
            collectionLabel.text = AppLocalisation.resources[R.string.collection]
            publisherLabel.text = AppLocalisation.resources[R.string.publisher]

            // The map button and its two can't-find labels are always shown or hidden together.
            if (hasFloorPlan) {
                mapButton.visibility = View.VISIBLE
                cantFindLabel.visibility = View.VISIBLE
                cantFindDescLabel.visibility = View.VISIBLE
            } else {
                mapButton.visibility = View.GONE
                cantFindLabel.visibility = View.GONE
                cantFindDescLabel.visibility = View.GONE
            }

            publisherTextView.text = track.storyteller
            mapButton.setOnClickListener {
                actionListener("map", null)
            }
            moreActionButton.setOnClickListener {
                actionListener("more", null)
            }
            locationTextView.text = track.location
            if (track.floor != null) {
                floorTextView.text = track.floor
            } else {
                // Used only when track.floor is null. The floor is then found by matching the
                // track's room id against the guide's rooms, and the text is left null if nothing
                // matches.
                val floor = adapter.findFloor()
                floorTextView.text = floor?.name
            }
            roomTextView.text = track.room
            // Hides the collection row when the collection is null or empty; its text is still set
            // below either way.
            if (track.collection.isNullOrEmpty()) {
                collectionContainer.visibility = View.GONE
            } else {
                collectionContainer.visibility = View.VISIBLE
            }
            collectionTextView.text = track.collection

            // Hidden at the start of every bind so that a reused holder does not keep the banner
            // from an earlier track; it is shown again below only for an object that is not on
            // display.
            displayContainer.visibility = View.GONE

            track.guideObject?.let { display ->
                if (display.onDisplay) {
                    display.floorName
                    display.roomName
                } else {
                    displayContainer.visibility = View.VISIBLE
                    displayTextView.text = "Not on Display"
                }
            }
        }
    }

    /**
     * Holds the context so it can read the screen density when it collapses the description to its
     * fixed height.
     */
    class TrackDescriptionViewHolder(view: View, val context: Context): RecyclerView.ViewHolder(view) {
        val descTextView: TextView = view.findViewById(R.id.trackDescTextView)
        val moreButton: Button = view.findViewById(R.id.moreButton)
        val transcriptLabel: TextView = view.findViewById(R.id.transcriptLabel)

        /**
         * Only applies the expanded state here. The more button's isSelected flag is what
         * expandView reads as the current state, so both are set together.
         */
        fun bindData(track: AuraTrack, adapter: TrackAdapter) {
            descTextView.text = track.description
            moreButton.setOnClickListener {
                // Flips the adapter-level flag before resizing, so the expanded state survives
                // when this row is rebound after a redraw.
                adapter.isDescriptionExpanded = !adapter.isDescriptionExpanded
                expandView()
            }
            if (adapter.isDescriptionExpanded) {
                val layoutParams = descTextView.layoutParams
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                moreButton.isSelected = true
                descTextView.layoutParams = layoutParams
            }
        }

        /**
         * Runs once when the holder is created, so the transcript label is set once and is not
         * changed by later binds.
         */
        init {
            transcriptLabel.text = AppLocalisation.resources[R.string.transcript]
        }

        /**
         * Toggles between the two heights using moreButton.isSelected as the current state. A
         * selected button means the text is expanded, so it collapses; otherwise it expands to
         * wrap the whole text and the button text becomes "less".
         */
        fun expandView() {
            if (moreButton.isSelected) {
                moreButton.isSelected = false
                moreButton.text = AppLocalisation.resources[R.string.more]
                val layoutParams = descTextView.layoutParams
                // collapsed height of 60dp
                val height = 60 * context.resources.displayMetrics.density
                layoutParams.height = height.toInt()
                descTextView.layoutParams = layoutParams

            } else {
                moreButton.isSelected = true
                moreButton.text = AppLocalisation.resources[R.string.less]
                val layoutParams = descTextView.layoutParams
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                descTextView.layoutParams = layoutParams
            }
        }
    }

    class TrackPlayerViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val progressTextView: TextView = view.findViewById(R.id.progressTextView)
        val durationTextView: TextView = view.findViewById(R.id.durationTextView)
        val progressSeekbar: SeekBar = view.findViewById(R.id.trackProgressSeekBar)
        val playPauseButton: ImageButton = view.findViewById(R.id.playButton)
        val rewindButton: ImageButton = view.findViewById(R.id.rewindButton)
        val transcriptButton: ImageButton = view.findViewById(R.id.transcriptButton)
        val forwardButton: ImageButton = view.findViewById(R.id.forwardButton)
        val earButton: ImageButton = view.findViewById(R.id.earButton)

        /**
         * Binds the play button icon, time texts and seek bar from trackInfo, and wires the
         * controls to the listener. Because updateTrackInfo redraws the list, this method runs
         * again on each playback update.
         */
        fun bindData(adapter: TrackAdapter,
                     trackInfo: AuraTrackInfo, speakerType: SpeakerType,
                     actionListener: (action: String, param: String?) -> Unit) {
            playPauseButton.setOnClickListener {
                actionListener("playPause", null)
            }
            rewindButton.setOnClickListener {
                actionListener("rewind", null)
            }
            forwardButton.setOnClickListener {
                actionListener("forward", null)
            }

            earButton.setOnClickListener {
                // Asks for the other audio route: speakerphone switches to "ear" and earphone
                // switches to "speaker". Any other speaker type sends nothing. speakerType is the
                // value captured when the row was bound.
                if (speakerType == SpeakerType.SpeakerPhone) {
                    actionListener("audioRoute", "ear")
                } else if (speakerType == SpeakerType.Earphone) {
                    actionListener("audioRoute", "speaker")
                }
            }
            earButton.setImageResource(speakerType.resId)

            transcriptButton.setOnClickListener {
                // The description row is inserted or removed at position 2 and every later
                // position shifts, so the whole list is redrawn rather than a single item.
                adapter.isTranscriptVisible = !adapter.isTranscriptVisible
                adapter.notifyDataSetChanged()
            }
            if (trackInfo.isPlaying) {
                playPauseButton.setImageResource(R.drawable.ic_pause)
            } else {
                playPauseButton.setImageResource(R.drawable.ic_play)
            }
            progressTextView.text = trackInfo.positionText
            durationTextView.text = trackInfo.durationText
            // The seek bar works in the same units as trackInfo.duration and position, so a "seek"
            // progress value can be sent back without scaling.
            progressSeekbar.max = trackInfo.duration.toInt()
            // While the user is dragging, lockedProgress is true and rebinding leaves the thumb
            // where the finger is instead of jumping back to the playback position.
            if (!trackInfo.lockedProgress) {
                progressSeekbar.progress = trackInfo.position.toInt()
            }

            progressSeekbar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // Only drags by the user send "seek". Progress changes made by setting
                    // progress during binding are ignored, so redrawing does not set off a seek.
                    if (fromUser) {
                        actionListener("seek", progress.toString())
                    }
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    // Locks the progress on the trackInfo object captured at bind time, for as
                    // long as the touch lasts.
                    trackInfo.lockedProgress = true
                }
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    trackInfo.lockedProgress = false
                }
            })
        }
    }

    class OtherTrackViewHolder(view: View): RecyclerView.ViewHolder(view) {

        val titleTextView: TextView = view.findViewById(R.id.otherTrackTitleView)
        val imageView: ImageView = view.findViewById(R.id.otherTrackImageView)
        val exhibitTextView: TextView = view.findViewById(R.id.otherTrackSubTitleView)

        /**
         * Leaves the row as it is when item is null. This happens when findTrack has no section to
         * read from.
         */
        fun bindData(context: Context, item: GuideChapter?,
                     selectionListener: (action: String, param: String?) -> Unit) {
            item?.let { data ->
                titleTextView.text = data.name
                // After Picasso loads the picture, the drawable it set is read back as a bitmap
                // and replaced with a circular rounded drawable. On error the plain view is left
                // untouched.
                Picasso.get().load(data.picture).into(imageView, object: Callback {
                    override fun onSuccess() {
                        val bitmapDrawable = imageView.drawable as BitmapDrawable
                        val bitmap = bitmapDrawable.bitmap
                        val imageDrawable = RoundedBitmapDrawableFactory.create(context.resources, bitmap)
                        imageDrawable.isCircular = true
                        imageDrawable.cornerRadius = 6.0f
                        imageView.setImageDrawable(imageDrawable)
                    }

                    override fun onError(e: Exception?) {
                        // Not Needed
                    }

                })
                val trackId = data.id
                val storyTeller = data.storyteller
                exhibitTextView.text = storyTeller?.name
                // Sends the chapter id as text, so a null id is sent as the string "null".
                itemView.setOnClickListener {
                    selectionListener("otherTrack", trackId.toString())
                }
            }
        }
    }

    class TrackSectionViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val titleTextView: TextView = view.findViewById(R.id.trackSectionTitleTextView)

        /**
         * The keyword is the section name, or an empty string when the section or its name is
         * missing.
         */
        fun bindData(keyword: String) {
            titleTextView.text = keyword
        }
    }

    override fun getItemCount(): Int {
        // header, player, info, plus the description when the transcript is shown
        var baseCount = 3
        if (isTranscriptVisible) {
            baseCount++
        }
        return baseCount + otherTracksCount
    }

    /**
     * The mapping depends on isTranscriptVisible. With it false: 0 header, 1 player, 2 info, 3
     * section title, 4 and on other tracks. With it true: 0 header, 1 player, 2 description, 3
     * info, 4 section title, 5 and on other tracks. When otherTracksCount is 0, getItemCount stops
     * before the section title position.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) return TrackViewType.TRACK_HEADER.id // header
        if (position == 1) return TrackViewType.TRACK_PLAYER.id // player
        if (position == 2 && isTranscriptVisible) return TrackViewType.TRACK_DESC.id
        if (position == 2) return TrackViewType.TRACK_INFO.id
        if (position == 3 && isTranscriptVisible) return TrackViewType.TRACK_INFO.id
        if (position == 3) return TrackViewType.TRACK_SECTION.id
        if (position == 4 && isTranscriptVisible) return TrackViewType.TRACK_SECTION.id
        return TrackViewType.TRACK_OTHER.id
    }

    /**
     * Rebuilds every row for the new track. otherTracksCount is 0 when the track has no section.
     */
    fun load(track: AuraTrack, hasFloorPlan: Boolean) {
        // Replaces the track before counting, since the count and every row read from this.track.
        this.track = track
        this.hasFloorPlan = hasFloorPlan
        otherTracksCount = 0
        track.guideObject?.section?.let { section ->
            otherTracksCount = section.items?.size ?: 0
            if (otherTracksCount > 0) {
                otherTracksCount++ // for the section header
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Redraws every row, not only the player, because this adapter has no per-row update path.
     */
    fun updateTrackInfo(info: AuraTrackInfo) {
        this.trackInfo = info
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type that is not matched below falls through to the player layout.
        val type = TrackViewType.getType(viewType)

        when(type) {
            TrackViewType.TRACK_HEADER -> {
                val view = LayoutInflater.from(context).inflate(R.layout.viewholder_track_header, parent, false)
                return TrackHeaderViewHolder(view)
            }
            TrackViewType.TRACK_INFO -> {
                val view = LayoutInflater.from(context).inflate(R.layout.viewholder_track_info, parent, false)
                return TrackInfoViewHolder(view)
            }
            TrackViewType.TRACK_DESC -> {
                val view = LayoutInflater.from(context).inflate(R.layout.viewholder_track_desc, parent, false)
                return TrackDescriptionViewHolder(view, context)
            }
            TrackViewType.TRACK_OTHER -> {
                val view = LayoutInflater.from(context).inflate(R.layout.viewholder_track_other, parent, false)
                return OtherTrackViewHolder(view)
            }
            TrackViewType.TRACK_SECTION -> {
                val view = LayoutInflater.from(context).inflate(R.layout.viewholder_track_section, parent, false)
                return TrackSectionViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.viewholder_track_player, parent, false)
                return TrackPlayerViewHolder(view)
            }
        }
    }

    /**
     * Converts a list position into an index into section.items by subtracting the rows above the
     * first other track. For example, with the transcript hidden the base is 3 + 1 = 4, so
     * position 4 gives item 0 and position 5 gives item 1. With it shown, the base is 5.
     */
    fun findTrack(section: ObjectSection?, position: Int): GuideChapter? {
        var baseCount = 3
        if (isTranscriptVisible) {
            baseCount++
        }
        baseCount++ // section title
        return section?.items?.get(position - baseCount)
    }

    /**
     * Picks the bind call by holder class. Every row except the player needs track and is skipped
     * while track is null, so such rows keep whatever they showed before.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TrackPlayerViewHolder) {
            holder.bindData(this, trackInfo, speakerType, actionListener)
        } else if (holder is TrackDescriptionViewHolder) {
            track?.let { track ->
                holder.bindData(track, this)
            }
        } else if (holder is TrackHeaderViewHolder) {
            track?.let { track ->
                holder.bindData(track, context)
            }
        } else if (holder is TrackInfoViewHolder) {
            track?.let { track ->
                holder.bindData(this, track, hasFloorPlan, actionListener)
            }
        } else if (holder is OtherTrackViewHolder) {
            track?.let { track ->
                holder.bindData(context, findTrack(track.guideObject?.section, position), actionListener)
            }
        } else if (holder is TrackSectionViewHolder) {
            track?.let { track ->
                holder.bindData(track.guideObject?.section?.name ?: "")
            }
        }
    }

    /**
     * Finds the floor whose room list contains a room with the same id as the track's guide room.
     * It walks every building and floor of the guide, and floors with no room list are skipped. If
     * more than one floor matches, the last one visited is returned, because each match overwrites
     * foundFloor.
     */
    fun findFloor(): GuideFloor? {
        val roomId = track?.guideRoom?.id
        var foundFloor : GuideFloor? = null
        guide?.let {
            val buildings = it.buildings
            buildings?.forEach { building ->
                val floors = building.floors
                floors?.forEach floor@ { floor ->
                    if (floor.rooms == null) return@floor
                    floor.rooms?.firstOrNull { room ->
                        room.id == roomId
                    }?.let {
                        foundFloor = floor
                    }
                }
            }
        }
        return foundFloor
    }
}
