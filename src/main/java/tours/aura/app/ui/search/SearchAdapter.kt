/*
 * Drives the search screen's list by flattening either the trending keywords or the loaded result
 * sections into a flat list of SearchCell rows, each tagged with an integer view type.
 * setSearchState rebuilds cells from keywords or from result. load and resetSearch change result
 * and state, then call notifyDataSetChanged. getItemViewType, onCreateViewHolder and
 * onBindViewHolder then read cells back by position. Keyword taps send the keyword text to
 * actionListener, while taps on tours and on items inside the horizontal rows send the chosen
 * GuideSearchData to selectionListener.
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
import tours.aura.app.data.GuideSearchSection
import tours.aura.app.manager.AssetManager

class SearchAdapter(
    val context: Context,
    var result: List<GuideSearchSection>?,
    var cells: List<SearchCell>,
    val keywords: List<String>,
    val actionListener: (String) -> Unit,
    val selectionListener: (GuideSearchData) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts as INITIAL without rebuilding cells, so the cells passed to the constructor stay in
     * use until setSearchState, load or resetSearch runs.
     */
    var state = SearchState.INITIAL

    val MUSEUM_TYPE = 1
    val TOUR_TYPE = 2
    val EXHIBIT_TYPE = 3
    val SEARCH_KEYWORD_TYPE = 4
    val HEADER_TYPE = 5
    var NO_TYPE = 0
        private set

    /**
     * Builds the new rows in a local list that shadows the property and assigns it at the end;
     * until then the property holds an empty list.
     */
    fun setSearchState(value: SearchState) {
        state = value
        cells = emptyList()
        val cells = mutableListOf<SearchCell>()
        when (state) {
            SearchState.INITIAL, SearchState.SEARCHING -> {
                // Trending rows are one header plus one keyword row per keyword, so three keywords
                // give four cells.
                cells.add(SearchCell(HEADER_TYPE,"Trending", null, null))
                cells.addAll(keywords.map {
                    SearchCell(
                        SEARCH_KEYWORD_TYPE,
                        it,
                        null,
                        null
                    )
                })
            }
            SearchState.SHOWING -> {
                result?.let { data ->
                    for (section in data) {
                        // A section's kind comes from its first item's type; sections that are
                        // empty, have null data or have an unknown type add no rows.
                        when(section.data?.firstOrNull()?.type) {
                            "guide" -> {
                                // A guide section becomes a header plus a single row that holds
                                // the whole item list.
                                cells.add(SearchCell(HEADER_TYPE, section.title, null, section.data))
                                cells.add(SearchCell(MUSEUM_TYPE, null, null, section.data))
                            }
                            "tour" -> {
                                cells.add(SearchCell(HEADER_TYPE, section.title, null, null))
                                // Non-null here, since null data would have made the type null;
                                // each tour gets its own row, so three tours give four cells.
                                for (data in section.data!!) {
                                    cells.add(SearchCell(TOUR_TYPE, null, data, null))
                                }
                            }
                            "exhibit", "chapter", "object" -> {
                                cells.add(SearchCell(HEADER_TYPE, section.title, null, null))
                                // Exhibits, chapters and objects share one row for the whole list,
                                // which is shown as a horizontal strip.
                                cells.add(SearchCell(EXHIBIT_TYPE, null, null, section.data))
                            }
                            else -> {

                            }
                        }
                    }
                }
            }
        }
        this.cells = cells
    }

    fun getSearchState() = state

    override fun getItemCount(): Int = cells.size

    override fun getItemViewType(position: Int): Int {
        // In INITIAL the type follows from position alone, matching the header-first order built
        // by setSearchState; in SHOWING it is the cell's own type.
        if (getSearchState() == SearchState.INITIAL) {
            if (position == 0) {
                return HEADER_TYPE
            } else {
                return SEARCH_KEYWORD_TYPE
            }
        } else if (getSearchState() == SearchState.SHOWING) {
            return cells[position].type
        }
        return NO_TYPE
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Each known view type gets its own layout; any other value, NO_TYPE included, gets the
        // header layout.
        if (MUSEUM_TYPE == viewType) {
            return SearchMuseumAdapterViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.viewholder_search_museums, parent, false))
        } else if (TOUR_TYPE == viewType) {
            return SearchTourViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.viewholder_search_tour, parent, false))
        } else if (EXHIBIT_TYPE == viewType) {
            return SearchExhibitAdapterViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.viewholder_search_exhibits, parent, false))
        }else if (SEARCH_KEYWORD_TYPE == viewType) {
            return SearchKeywordViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.viewholder_search_keyword, parent, false))
        } else {
            return SearchHeaderViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.viewholder_search_header, parent, false))
        }
    }

    /**
     * Dispatches on the cell's type and casts the holder, so the holder must have been created for
     * that same type. A null title binds as empty text, and rows with null items or data are left
     * unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val cell = cells[position]
        when (cell.type) {
            HEADER_TYPE -> {
                (holder as SearchHeaderViewHolder).bindData(cell.title?:"")
            }
            EXHIBIT_TYPE -> {
                cell.items?.let { (holder as SearchExhibitAdapterViewHolder).bindData(it, context, selectionListener) }
            }
            MUSEUM_TYPE -> {
                cell.items?.let { (holder as SearchMuseumAdapterViewHolder).bindData(it, context, selectionListener) }
            }
            TOUR_TYPE -> {
                cell.data?.let { (holder as SearchTourViewHolder).bindData(context, it, selectionListener) }
            }
            else -> {
                (holder as SearchKeywordViewHolder).bindData(cell.title?:"", actionListener)
            }
        }
    }

    /**
     * Null data is ignored and the current result and state are kept; otherwise the list switches
     * to results and redraws in full.
     */
    fun load(data: List<GuideSearchSection>?) {
        if (data != null) {
            this.result = data
            setSearchState(SearchState.SHOWING)
            notifyDataSetChanged()
        }
    }

    /**
     * Drops the results and returns to the trending keywords.
     */
    fun resetSearch() {
        this.result = null
        setSearchState(SearchState.INITIAL)
        notifyDataSetChanged()
    }

    class SearchHeaderViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view) {
        val titleTextView: TextView = view.findViewById(R.id.searchHeaderTextView)

        fun bindData(keyword: String) {
            titleTextView.text = keyword
        }
    }

    class SearchKeywordViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view) {
        val titleTextView: TextView = view.findViewById(R.id.searchKeywordTextView)

        fun bindData(keyword: String, actionListener: (String) -> Unit) {
            titleTextView.text = keyword
            // The listener is set again on every bind so that a recycled holder reports its
            // current keyword.
            itemView.setOnClickListener {
                actionListener(keyword)
            }
        }
    }

    class SearchTourViewHolder(
        view: View
    ) : RecyclerView.ViewHolder(view) {
        val titleTextView: TextView = view.findViewById(R.id.searchTourTitleView)
        val imageView: ImageView = view.findViewById(R.id.searchTourImageView)

        fun bindData(
            context: Context,
            item: GuideSearchData,
            selectionListener: (GuideSearchData) -> Unit
        ) {
            titleTextView.text = item.name
            AssetManager.loadImage(context, item.picture, imageView, true, 6f)
            itemView.setOnClickListener {
                selectionListener(item)
            }
        }
    }
}
