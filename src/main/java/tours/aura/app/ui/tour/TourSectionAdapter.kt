/*
 * Drives a RecyclerView that shows one tour as a single scrolling list: a header row, a
 * description row, one row per track, then an information row at the end. getItemViewType maps
 * each position to a row kind, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills that holder from the shared tour field. Button taps are reported as
 * action strings through actionListener, while a tap on a track row hands that track to
 * selectionListener. Calling load swaps in a new tour and redraws the whole list.
 */
package tours.aura.app.ui.tour

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import tours.aura.app.R
import tours.aura.app.data.AuraTour
import tours.aura.app.data.AuraTrack
import tours.aura.app.data.Guide
import tours.aura.app.data.GuideTour
import tours.aura.app.data.TrackType
import tours.aura.app.manager.AppLocalisation
import tours.aura.app.manager.AssetManager

/**
 * The tour may be null, in which case the list is empty; the two listeners are passed to the
 * holders on each bind rather than kept by them.
 */
class TourSectionAdapter(val context: Context, var tour: AuraTour?, var isDescriptionExpanded: Boolean = false,
                         val selectionListener: (track: AuraTrack) -> Unit,
                         val actionListener: (action: String, value: String?) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Builds the AuraTour from the guide tour and its guide, then triggers a full rebind because
     * every row, including the position of the final info row, depends on it, and returns that
     * same instance to the caller.
     */
    fun load(tour: GuideTour, guide: Guide): AuraTour {
        this.tour = AuraTour(tour, guide)
        notifyDataSetChanged()
        return this.tour!!
    }

    /**
     * The view type id is turned back into a TourViewType; any type other than header, info or
     * description falls through to a track row. Layouts are inflated without attaching, since
     * RecyclerView attaches the returned holder's view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val type = TourViewType.getType(viewType)

        when(type){
            TourViewType.TOUR_HEADER -> {
                val tourHeaderView = LayoutInflater.from(context).inflate(R.layout.viewholder_tour_header, parent, false)
                return TourHeaderViewHolder(tourHeaderView)
            }
            TourViewType.TOUR_INFO -> {
                val tourInfoView = LayoutInflater.from(context).inflate(R.layout.viewholder_tour_information, parent, false)
                return TourInfoViewHolder(tourInfoView)
            }
            TourViewType.TOUR_DESC -> {
                val tourDescView = LayoutInflater.from(context).inflate(R.layout.viewholder_tour_description, parent, false)
                return TourDescriptionViewHolder(tourDescView, context)
            }
            else -> {
                val tourTrackView = LayoutInflater.from(context).inflate(R.layout.viewholder_tour_track, parent, false)
                return TourTrackViewHolder(tourTrackView)
            }
        }
    }

    // Header, description and information rows surround the track rows
    override fun getItemCount(): Int {
        // With three tracks this gives 3 + 3 = 6 rows; a null tour gives zero rows, so no type
        // lookup or bind runs without a tour.
        return (tour?.trackList?.size ?: 0) + (if(tour != null) 3 else 0)
    }

    /**
     * Dispatches on the holder class rather than on the position; only track rows need the
     * position, and each bind is skipped while the tour is null.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is TourHeaderViewHolder){
            tour?.let { holder.bindData(it) }
        }else if(holder is TourInfoViewHolder){
            tour?.let { holder.bindData(it, actionListener) }
        }else if(holder is TourDescriptionViewHolder){
            tour?.let { holder.bindData(it, this, actionListener) }
        }else{
            // Tracks start after the header and description rows, so position 2 maps to track
            // index 0 and position 4 to index 2.
            val relativePosition = position - 2
            if(holder is TourTrackViewHolder && relativePosition >= 0){
                tour?.trackList?.get(relativePosition)?.let { holder.bindData(context, it, selectionListener) }
            }
        }

    }

    /**
     * Header and description always take the first two positions, and the info row comes right
     * after the last track. With three tracks, positions 2 to 4 are tracks and position 5 = 3 + 2
     * is the info row.
     */
    override fun getItemViewType(position: Int): Int {
        val trackCount = tour?.trackList?.size ?: 0
        return if(position == 0)
            TourViewType.TOUR_HEADER.id
        else if (position == 1){
            TourViewType.TOUR_DESC.id
        }else if (position == trackCount + 2){
            TourViewType.TOUR_INFO.id
        }else{
            TourViewType.TOUR_TRACK.id
        }
    }

    /**
     * Localised label and button texts are set once when the holder is created, since they do not
     * depend on the tour.
     */
    class TourDescriptionViewHolder(view: View, val context: Context) : RecyclerView.ViewHolder(view) {
        val descTextView = view.findViewById<TextView>(R.id.tourDescTextView)
        val startButton = view.findViewById<Button>(R.id.startTourButton)
        val aboutTextView = view.findViewById<TextView>(R.id.about_this_tour)

        init {
            aboutTextView.text = AppLocalisation.resources.get(R.string.about_this_tour)
            startButton.text = AppLocalisation.resources.get(R.string.start_tour)
        }

        fun bindData(tour: AuraTour, adapter: TourSectionAdapter, actionListener: (action: String, value: String?) -> Unit) {
            descTextView.text = tour.tourDescription
            // Tapping start reports the action "start" with no value.
            startButton.setOnClickListener { actionListener.invoke("start", null) }
        }
    }

    class TourHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTextView = view.findViewById<TextView>(R.id.tourTitleView)
        val tourImageView = view.findViewById<ImageView>(R.id.tourImageView)
        val subTitleTextView = view.findViewById<TextView>(R.id.tourSubtitleView)

        fun bindData(tour: AuraTour) {
            titleTextView.text = tour.title
            subTitleTextView.text = tour.subtitle
            // Picasso shows the placeholder drawable until the tour picture has loaded into the
            // image view.
            Picasso.get().load(tour.picture)
                .placeholder(R.drawable.object_image_placeholder).into(tourImageView)
        }
    }

    class TourInfoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val publisherTextView = view.findViewById<TextView>(R.id.publisherTextview)
        val lengthTextView = view.findViewById<TextView>(R.id.lengthTextview)
        val playtimeTextView = view.findViewById<TextView>(R.id.playtimeTextview)
        val languageTextView = view.findViewById<TextView>(R.id.languageTextview)
        val downloadButton = view.findViewById<Button>(R.id.downloadButton)
        val moreActionButton = view.findViewById<ImageButton>(R.id.moreActionButton)

        val publisherLabel = view.findViewById<TextView>(R.id.publisherLabel)
        val lengthLabel = view.findViewById<TextView>(R.id.lengthLabel)
        val playtimeLabel = view.findViewById<TextView>(R.id.playtimeLabel)
        val languageLabel = view.findViewById<TextView>(R.id.languageLabel)
        val informationLabel = view.findViewById<TextView>(R.id.informationLabel)
        val offlineLabel = view.findViewById<TextView>(R.id.offlineLabel)
        val offlineDescLabel = view.findViewById<TextView>(R.id.downloadLabel)


        /**
         * Field labels are filled once here; the section titles and the download texts are
         * refreshed on every bind instead.
         */
        init {
            publisherLabel.text = AppLocalisation.resources.get(R.string.publisher)
            lengthLabel.text = AppLocalisation.resources.get(R.string.length)
            playtimeLabel.text = AppLocalisation.resources.get(R.string.playtime)
            languageLabel.text = AppLocalisation.resources.get(R.string.language)
        }

        fun bindData(tour: AuraTour, actionListener: (action: String, value: String?) -> Unit) {
            informationLabel.text = AppLocalisation.resources.get(R.string.information)
            offlineLabel.text = AppLocalisation.resources.get(R.string.use_offline)
            offlineDescLabel.text = AppLocalisation.resources.get(R.string.use_offline_desc)
            downloadButton.text = AppLocalisation.resources.get(R.string.download)

            // The button toggles between deleting and downloading the tour's assets, so both its
            // text and its action are reset on each bind to match the current download state.
            if(tour.hasDownloadedAssets()){
                downloadButton.text = AppLocalisation.resources.get(R.string.delete)
                downloadButton.setOnClickListener { actionListener.invoke("delete", null) }
            }else{
                downloadButton.text = AppLocalisation.resources.get(R.string.download)
                downloadButton.setOnClickListener { actionListener.invoke("download", null) }
            }

            // Like every action this holder sends, "more" carries a null value.
            moreActionButton.setOnClickListener { actionListener.invoke("more", null) }

            publisherTextView.text = tour.publisher
            lengthTextView.text = tour.tourLength
            playtimeTextView.text = tour.duration
            languageTextView.text = tour.language
        }
    }

    class TourTrackViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val exhibitImageView = view.findViewById<ImageView>(R.id.exhibitImageView)

        val trackTitleTextView = view.findViewById<TextView>(R.id.trackTextView)
        val storyTellerTextView = view.findViewById<TextView>(R.id.exhibitTellerTextView)
        val exhibitTitleTextView = view.findViewById<TextView>(R.id.exhibitTextView)

        val trackNoTextView = view.findViewById<TextView>(R.id.trackNoTextView)
        val trackDurationTextView = view.findViewById<TextView>(R.id.durationTextView)
        val exhibitContainer = view.findViewById<ConstraintLayout>(R.id.exhibitContainer)
        val trackLocationTextView = view.findViewById<TextView>(R.id.trackLocationTextView)

        fun bindData(context: Context, track: AuraTrack, selectionListener: (track: AuraTrack) -> Unit) {
            // Room and collection tracks have no exhibit to show
            if(track.guideType == TrackType.ROOM_TRACK || track.guideType == TrackType.COLLECTION_TRACK){
                // Visibility is set in both branches because a recycled holder may still carry the
                // state left by a previous track.
                exhibitContainer.visibility = View.GONE
            }else{
                exhibitContainer.visibility = View.VISIBLE
                AssetManager.loadImage(context, track.picture, exhibitImageView, false, 8f)
                exhibitTitleTextView.text = track.exhibitTrackTitle
                storyTellerTextView.text = track.storyteller
            }

            trackTitleTextView.text = track.title
            // order is zero-based, so a track with order 0 is shown as number 1.
            trackNoTextView.text = (track.order + 1).toString()
            trackDurationTextView.text = track.playtime
            trackLocationTextView.text = track.location

            // Setting the listener on every bind replaces the one left from the holder's previous
            // track, so a tap reports the track currently shown.
            itemView.setOnClickListener { selectionListener.invoke(track) }
        }
    }
}
