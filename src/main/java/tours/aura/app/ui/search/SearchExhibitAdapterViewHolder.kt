/*
 * Hosts one horizontal strip of search items inside the outer search list.
 */
package tours.aura.app.ui.search

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tours.aura.app.R
import tours.aura.app.data.GuideSearchData

class SearchExhibitAdapterViewHolder(
    view: View
) : RecyclerView.ViewHolder(view) {
    val recyclerView: RecyclerView = view.findViewById(R.id.searchExhibit_recyclerview)

    fun bindData(
        section: List<GuideSearchData>,
        context: Context,
        selectionListener: (GuideSearchData) -> Unit
    ) {
        // Each bind builds a fresh layout manager and SearchExhibitAdapter, so a recycled row
        // shows only its new section's items.
        val linearLayoutManager = LinearLayoutManager(
            context,
            RecyclerView.HORIZONTAL,
            false
        )
        recyclerView.layoutManager = linearLayoutManager
        val adapter = SearchExhibitAdapter(context, section, selectionListener)
        recyclerView.adapter = adapter
    }
}
