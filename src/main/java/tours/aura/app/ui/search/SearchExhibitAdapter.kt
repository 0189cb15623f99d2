/*
 * Shows one section's search items as picture-and-name cards and passes the item of each tapped
 * card to selectionListener. The adapter reads section by position and binds each item through
 * SearchExhibitViewHolder.
 */
package tours.aura.app.ui.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tours.aura.app.R
import tours.aura.app.data.GuideSearchData
import tours.aura.app.manager.AssetManager

class SearchExhibitAdapter(
    val context: Context,
    var section: List<GuideSearchData>?,
    val selectionListener: (GuideSearchData) -> Unit
): RecyclerView.Adapter<SearchExhibitAdapter.SearchExhibitViewHolder>() {
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SearchExhibitViewHolder {
        return SearchExhibitViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.viewholder_search_exhibit, parent, false)
            )
    }

    override fun getItemCount(): Int {
        // A null section shows no items.
        return section?.size ?: 0
    }

    override fun onBindViewHolder(holder: SearchExhibitViewHolder, position: Int) {
        // A null entry leaves the holder unbound.
        val item = section?.get(position)
        if (item != null) {
            holder.bindData(context, item, selectionListener)
        }
    }

    class SearchExhibitViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view) {
        val titleTextView: TextView = view.findViewById(R.id.searchExhibitTitleView)
        val imageView: ImageView = view.findViewById(R.id.searchExhibitImageView)

        fun bindData(
            context: Context,
            item: GuideSearchData,
            selectionListener: (GuideSearchData) -> Unit
        ) {
            titleTextView.text = item.name
            AssetManager.loadImage(context, item.picture, imageView, true, 20f)
            // The listener is replaced on every bind so that a recycled card reports its current
            // item.
            itemView.setOnClickListener {
                selectionListener(item)
            }
        }
    }
}
