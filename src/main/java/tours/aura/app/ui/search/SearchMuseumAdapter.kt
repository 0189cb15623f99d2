/*
 * Lists GuideSearchData items, each row showing the item's name and picture, and a tap on a row
 * passes that item to selectionListener. A null section gives a count of 0, so nothing is bound.
 * The section list is mutable, but nothing here notifies the adapter when it is replaced.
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

class SearchMuseumAdapter(
    val context: Context,
    var section: List<GuideSearchData>?,
    val selectionListener: (GuideSearchData) -> Unit
) : RecyclerView.Adapter<SearchMuseumAdapter.SearchMuseumViewHolder>() {

    class SearchMuseumViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findViewById(R.id.search_museumTitleView)
        val imageView: ImageView = itemView.findViewById(R.id.search_museumImageView)

        fun bindData(
            context: Context,
            item: GuideSearchData,
            selectionListener: (GuideSearchData) -> Unit
        ) {
            titleTextView.text = item.name
            AssetManager.loadImage(context, item.picture, imageView, true, 20.0f)
            // Set again on every bind, so a recycled holder always reports the item it now shows.
            itemView.setOnClickListener { selectionListener(item) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchMuseumViewHolder {
        val itemView = LayoutInflater
            .from(context)
            .inflate(R.layout.viewholder_search_museum, parent, false)
        return SearchMuseumViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return section?.count() ?: 0
    }

    override fun onBindViewHolder(holder: SearchMuseumViewHolder, position: Int) {
        // Positions come from getItemCount, so they stay within the section's range while the
        // section stays unchanged.
        section?.get(position)?.let { sectionItem ->
            holder.bindData(context, sectionItem, selectionListener)
        }
    }
}
