/*
 * Holds a horizontal list of search results. Each bindData call installs a new horizontal layout
 * manager and a new SearchMuseumAdapter over the given section, so rebinding replaces the previous
 * list entirely.
 */
package tours.aura.app.ui.search

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tours.aura.app.R
import tours.aura.app.data.GuideSearchData

class SearchMuseumAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val recyclerView: RecyclerView = itemView.findViewById(R.id.searchMuseum_recyclerview)

    fun bindData(section: List<GuideSearchData>, context: Context, selectionListener: (GuideSearchData) -> Unit) {
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = SearchMuseumAdapter(context, section, selectionListener)
    }
}
