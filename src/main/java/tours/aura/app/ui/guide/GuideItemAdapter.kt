/*
 * Fills one horizontal row of guide content, turning each entry of a section's item list into an
 * object card or a tour card. All cards in one adapter are the same kind, chosen from the
 * section's type when holders are created. Each bind looks up the full tour or object in the guide
 * by the entry's id. Taps report the entry, a display name and a type string through the listener
 * passed in at construction.
 */
package tours.aura.app.ui.guide

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import tours.aura.app.R
import tours.aura.app.data.ContentListItem
import tours.aura.app.data.Guide
import tours.aura.app.data.GuideObject
import tours.aura.app.data.GuideSection
import tours.aura.app.data.GuideTour
import tours.aura.app.manager.AppLocalisation
import tours.aura.app.manager.AssetManager

/**
 * The section is read on every count, create and bind call; while it is null the adapter shows no
 * rows.
 */
class GuideItemAdapter(val context: Context,
                       val guide: Guide,
                       var section: GuideSection?,
                       val selectionListener: ((ContentListItem, String, String) -> Unit))
                       : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    class GuideTourViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTextView: TextView = view.findViewById(R.id.guideTourTitleview)
        val imageView: ImageView = view.findViewById(R.id.guideTourImageView)
        val exhibitTextView: TextView = view.findViewById(R.id.guideExhibitTextView)


        /**
         * Shows the tour's name, picture and item count, and reports a tap with the section type,
         * or "tours" when the section has none.
         */
        fun bindData(context: Context, item: ContentListItem, sectionType: String?, tour: GuideTour?,
                     selectionListener: ((ContentListItem, String, String) -> Unit)) {

            titleTextView.text = tour?.name

            AssetManager.loadImage(context, tour?.picture, imageView)
            // The tour's item count fills the localised exhibits pattern, so a tour with 7 items
            // gives that pattern with 7 in its placeholder.
            val exhibitString = String.format(AppLocalisation.resources.get(R.string.exhibits_count), tour?.items?.size)
            exhibitTextView.text = exhibitString

            itemView.setOnClickListener {
                val name = tour?.name ?: ""
                selectionListener.invoke(item, name, sectionType ?: "tours")
            }
        }
    }


    class GuideObjectViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTextView: TextView = view.findViewById(R.id.guideItemTitleView)
        val subTitleTextView: TextView = view.findViewById(R.id.guideItemSubtitleView)
        val codeTextView: TextView = view.findViewById(R.id.guideItemCodeTextView)
        val imageView: ImageView = view.findViewById(R.id.guideItemImageView)

        /**
         * The object is null when no guide object matches the entry's id; the title then shows
         * nothing, subtitle and code fall back to empty strings, and a tap reports an empty name.
         */
        fun bindData(context: Context, item: ContentListItem, guideObject: GuideObject?,
                     selectionListener: ((ContentListItem, String, String) -> Unit)) {

            titleTextView.text = guideObject?.name
            subTitleTextView.text = guideObject?.roomName ?: ""
            codeTextView.text = guideObject?.code?.toString() ?: ""

            AssetManager.loadImage(context, guideObject?.picture, imageView, true, 20f)

            itemView.setOnClickListener {
                val name = guideObject?.name ?: ""
                selectionListener.invoke(item, name, "objects")
            }
        }
    }


    /**
     * The view type is ignored and the layout follows the section's type: only "objects" gives
     * object cards, and every other value gives tour cards, including a null section, which is
     * treated as "tour".
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return when (section?.sectionType ?: "tour") {
            "objects" -> {
                val view = LayoutInflater.from(context).inflate(R.layout.viewholder_guide_object_item, parent, false)
                GuideObjectViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.viewholder_guide_tour_item, parent, false)
                GuideTourViewHolder(view)
            }
        }
    }

    override fun getItemCount(): Int {
        return section?.items?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val item = section?.items?.get(position)
        if (item != null) {
            // The holder's class, fixed in onCreateViewHolder, decides which lookup runs.
            if (holder is GuideTourViewHolder) {
                val tour = guide.tours?.firstOrNull { it.id == item.id }
                // When no tour has the entry's id, binding is skipped and the holder is not
                // updated.
                if (tour != null) {
                    holder.bindData(context, item, section?.sectionType, tour, selectionListener)
                }
            } else if (holder is GuideObjectViewHolder) {
                val guideObject = guide.objects?.firstOrNull { it.id == item.id }
                holder.bindData(context, item, guideObject, selectionListener)
            }
        }
    }



}
