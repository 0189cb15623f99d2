/*
 * Builds the guide's main scrolling list: one header row followed by one row per guide section,
 * and each section row holds its own horizontal list of cards. Nothing is shown until load
 * supplies a guide, and then the whole list is redrawn from that object. The header buttons and
 * each section's see-all button report through actionListener with an action string; see-all also
 * passes the section type and id. Card taps go through selectionListener, which is handed down to
 * every nested GuideItemAdapter.
 */
package tours.aura.app.ui.guide

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import tours.aura.app.R
import tours.aura.app.data.ContentListItem
import tours.aura.app.data.Guide
import tours.aura.app.data.GuideSection
import tours.aura.app.manager.AppLocalisation

class GuideSectionAdapter(val context: Context,
                          val guideImage: String,
                          val selectionListener: ((ContentListItem, String, String) -> Unit),
                          val actionListener: ((String, String?, Int?) -> Unit)) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Position 0 is always the header and every later position is a section row, so position n
     * shows sections[n - 1].
     */
    val HEADER_TYPE: Int = 1
    val SECTION_TYPE: Int = 2

    class GuideHeaderViewHolder(view: View, val guideImage: String) : RecyclerView.ViewHolder(view) {

        val titleTextView: TextView = view.findViewById(R.id.guideTitleView)
        val guideImageView: ImageView = view.findViewById(R.id.guideImageView)
        val floorPlanButton: Button = view.findViewById(R.id.floorPlanButton)
        val keypadButton: Button = view.findViewById(R.id.keyPadButton)
        val searchButton: ImageButton = view.findViewById(R.id.searchAuraGuideButton)
        val moreButton: ImageButton = view.findViewById(R.id.moreButton)

        /**
         * Button labels are read from the localised resources once, when the holder is created,
         * not on each bind.
         */
        init {
            floorPlanButton.text = AppLocalisation.resources.get(R.string.floor_plan)
            keypadButton.text = AppLocalisation.resources.get(R.string.keypad)
        }

        fun bindData(guide: Guide, actionListener: ((String, String?, Int?) -> Unit)) {

            titleTextView.text = guide.name

            // Load the guide image
            var imageURL = guide.picture
            // The guide's own picture wins, and guideImage is the fallback when that is null or
            // empty. When both are empty, no image is loaded.
            if (imageURL.isNullOrEmpty()) {
                imageURL = guideImage
            }
            if (imageURL.isNotEmpty()) {
                Picasso.get().load(imageURL).into(guideImageView)
            }

            searchButton.setOnClickListener {
                actionListener("search", null, null)
            }
            moreButton.setOnClickListener {
                actionListener("more", null, null)
            }
            keypadButton.setOnClickListener {
                actionListener("keypad", null, null)
            }

            // The floor plan button is shown only when the guide has a non-empty floor plan value.
            if (!guide.floorPlan.isNullOrEmpty()) {
                floorPlanButton.visibility = View.VISIBLE
            } else {
                floorPlanButton.visibility = View.GONE
            }
            floorPlanButton.setOnClickListener {
                actionListener("floor_plan", null, null)
            }
        }
    }


    class GuideSectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val titleTextView: TextView = view.findViewById(R.id.guideSectionTitleView)
        val subTitleTextView: TextView = view.findViewById(R.id.guideSectionSubtitleView)
        val recyclerView: RecyclerView = view.findViewById(R.id.guideSectionRecyclerView)
        val seeAllButton: Button = view.findViewById(R.id.guideSectionSeeAllButton)

        fun bindData(guide: Guide, section: GuideSection, context: Context,
                     selectionListener: ((ContentListItem, String, String) -> Unit),
                     actionListener: ((String, String?, Int?) -> Unit)) {

            // The see-all count depends on the section type: "objects" counts every guide object,
            // "themes" counts tours whose tourType is "theme", and "tours" counts tours whose
            // tourType is "tour". For example, two themes and three tours give counts of 2 and 3.
            // Any other type leaves the button text unchanged.
            if (section.sectionType == "objects") {
                val countString = String.format(AppLocalisation.resources.get(R.string.see_all_count), guide.objects?.size ?: 0)
                seeAllButton.text = countString
            } else if (section.sectionType == "themes") {
                val themes = guide.tours?.filter { it.tourType == "theme" } ?: listOf()
                val countString = String.format(AppLocalisation.resources.get(R.string.see_all_count), themes.size)
                seeAllButton.text = countString
            } else if (section.sectionType == "tours") {
                val tours = guide.tours?.filter { it.tourType == "tour" } ?: listOf()
                val countString = String.format(AppLocalisation.resources.get(R.string.see_all_count), tours.size)
                seeAllButton.text = countString
            }
            titleTextView.text = section.name
            subTitleTextView.text = section.sectionDescription
            // Each bind sets a new layout manager and a new GuideItemAdapter on the nested list,
            // so a recycled row shows the cards of the section now being bound.
            recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            if (!section.sectionDescription.isNullOrEmpty()) {
                subTitleTextView.visibility = View.VISIBLE
            } else {
                subTitleTextView.visibility = View.GONE
            }

            val adapter = GuideItemAdapter(context, guide, section, selectionListener)
            recyclerView.adapter = adapter

            seeAllButton.setOnClickListener {
                actionListener.invoke("see_all", section.sectionType, section.id)
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return if (SECTION_TYPE == viewType) {
            val view = LayoutInflater.from(context).inflate(R.layout.viewholder_guide_section_item, parent, false)
            GuideSectionViewHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.viewholder_guide_header, parent, false)
            GuideHeaderViewHolder(view, guideImage)
        }
    }

    /**
     * With a guide of three sections this returns 4. Before load it returns 0, so not even the
     * header is shown.
     */
    override fun getItemCount(): Int {
        // "1" accounts for the header row
        return if (guide != null) {
            (guide?.sections?.size ?: 0) + 1
        } else {
            0
        }
    }

    override fun getItemViewType(position: Int): Int {

        return if(position == 0) {
            HEADER_TYPE
        } else {
            SECTION_TYPE
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {


        if (position == 0 && holder is GuideHeaderViewHolder) {
            guide?.let {
                holder.bindData(it, actionListener)
            }
        } else {
            // Positions are shifted by one for the header, so position 1 binds sections[0]. A null
            // section list or null entry leaves the row unbound.
            guide?.let { g ->
                g.sections?.get(position - 1)?.let { section ->
                    if (holder is GuideSectionViewHolder) {
                        holder.bindData(g, section, context, selectionListener, actionListener)
                    }
                }
            }
        }
    }


    var guide: Guide? = null

    /**
     * A null argument is ignored and whatever guide was loaded before is kept. Otherwise every row
     * is rebound from the new guide.
     */
    fun load(data: Guide?) {
        if (data != null) {
            guide = data
            this.notifyDataSetChanged()
        }
    }
}
