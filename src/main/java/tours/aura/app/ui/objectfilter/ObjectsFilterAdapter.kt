/*
 * Drives a two-level filter picker for one guide: with no filter type set it shows one row per
 * filter type, and once a type is set it lists that guide's collections, tags or rooms, ticking
 * the row that matches the current filter. Rooms are flattened from every building and floor once,
 * in init, while collections and tags are read from the guide on each count and bind. Every row
 * tap goes to filterListener as a type, text and id, and the owner decides whether to change
 * filter and refresh or leave the screen.
 */
package tours.aura.app.ui.objectfilter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import tours.aura.app.R
import tours.aura.app.data.Guide
import tours.aura.app.data.GuideCollection
import tours.aura.app.data.GuideFilter
import tours.aura.app.data.GuideFilterType
import tours.aura.app.data.GuideRoom

/**
 * A null guide gives zero rows and a null selected position; filter is mutable so the owner can
 * switch the level shown and then call notifyDataSetChanged.
 */
class ObjectsFilterAdapter(
        val context: Context,
        val guide: Guide?,
        var filter: GuideFilter?,
        val filterListener: (GuideFilterType?, String?, Int) -> Unit)
    : RecyclerView.Adapter<ObjectsFilterAdapter.FilterViewHolder>() {
    /**
     * Filled only in init here, so later changes to the guide's buildings do not reach this list.
     */
    var rooms : MutableList<GuideRoom> = mutableListOf()

    init {
        if (guide != null)
        {
            guide.buildings?.forEach { building ->
                building.floors?.forEach { floor ->
                    if (floor.rooms != null) {
                        rooms.addAll(floor.rooms)
                    }
                }
                // The sort runs after each building, over everything gathered so far; because
                // sortBy is stable, rooms with equal order keep their building, floor and room
                // sequence.
                if (rooms.size > 1)
                    rooms.sortBy { it.order }
            }
        }
    }

    /**
     * Gives the list index to scroll to: the first collection or room whose id equals filterId, or
     * the first tag equal to the filter text, so tags [a, b, c] with text b give 1. No match gives
     * -1; a null guide, a null collection or tag list, or any other filter type gives null.
     */
    fun getSelectedPosition() : Int? {
        guide?.let {
            when(filter?.filterType)
            {
                GuideFilterType.Collections -> {
                    it.collections?.let { collections ->
                        var counter = 0
                        collections.forEach { collection ->
                            if (filter?.filterId == collection.id)
                                return counter
                            counter++
                        }
                        return -1
                    }
                }
                GuideFilterType.Tags -> {
                    it.tags?.let { tags ->
                        var counter = 0
                        tags.forEach { tag ->
                            if (filter?.text == tag)
                                return counter
                            counter++
                        }
                        return -1
                    }
                }
                GuideFilterType.Rooms -> {
                    var counter = 0
                    rooms.forEach { room ->
                        if (filter?.filterId == room.id)
                            return counter
                        counter++
                    }
                    return -1
                }
                else -> {}
            }
        }
        return null
    }

    class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val filterTextView: TextView = itemView.findViewById(R.id.filterTitleTextView)
        val checkImage: ImageView = itemView.findViewById(R.id.filterCheck)

        fun bindCollection(guideCollection: GuideCollection,
                isSelected: Boolean,
                filterListener: (GuideFilterType?, String?, Int) -> Unit)
        {
            filterTextView.text = guideCollection.name
            checkImage.visibility = if (isSelected) View.VISIBLE else View.GONE
            itemView.setOnClickListener {
                filterListener(GuideFilterType.Collections, guideCollection.name, guideCollection.id)
            }
        }

        fun bindTag(tag: String,
                        isSelected: Boolean,
                        filterListener: (GuideFilterType?, String?, Int) -> Unit)
        {
            filterTextView.text = "#${tag}"
            checkImage.visibility = if (isSelected) View.VISIBLE else View.GONE
            itemView.setOnClickListener {
                // Tags have no id, so -1 is sent and the tag text alone identifies the pick.
                filterListener(GuideFilterType.Tags, tag, -1)
            }
        }

        fun bindRoom(guideRoom: GuideRoom,
                    isSelected: Boolean,
                    filterListener: (GuideFilterType?, String?, Int) -> Unit)
        {
            filterTextView.text = guideRoom.name
            checkImage.visibility = if (isSelected) View.VISIBLE else View.GONE
            itemView.setOnClickListener {
                filterListener(GuideFilterType.Rooms, guideRoom.name, guideRoom.id)
            }
        }

        /**
         * Type rows send null text and id -1, which the owner reads as a request to change the
         * level rather than a final pick.
         */
        fun bind(type: GuideFilterType,
                 isSelected: Boolean,
                 filterListener: (GuideFilterType?, String?, Int) -> Unit)
        {
            filterTextView.text = type.name
            checkImage.visibility = if (isSelected) View.VISIBLE else View.GONE
            itemView.setOnClickListener {
                // Tapping the selected type clears the filter
                if (isSelected)
                    filterListener(null, null, -1)
                else
                    filterListener(type, null, -1)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : FilterViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.viewholder_filter_item, parent, false)
        return FilterViewHolder(view)
    }

    /**
     * Counts the guide's collections or tags (0 when null), the flattened rooms, or 3 type rows
     * when no type is set; 0 whenever guide is null.
     */
    override fun getItemCount() : Int {
        var count = 0
        guide?.let { target ->
            if(filter?.filterType == GuideFilterType.Collections)
                count = target.collections?.size ?: 0
            else if (filter?.filterType == GuideFilterType.Tags)
                count =  target.tags?.size ?: 0
            else if (filter?.filterType == GuideFilterType.Rooms)
                count = rooms.size
            else
                // one row per filter type
                count = 3
        }
        return count
    }

    /**
     * Indexes the same list that getItemCount sized, so the filter type must not change without a
     * following notifyDataSetChanged.
     */
    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        guide?.let { target ->
            if (filter?.filterType == GuideFilterType.Collections)
                target.collections?.let {
                    holder.bindCollection(it[position], filter?.filterId == it[position].id, filterListener)
                }
            else if (filter?.filterType == GuideFilterType.Tags)
                target.tags?.let {
                    holder.bindTag(it[position], filter?.text == it[position], filterListener)
                }
            else if (filter?.filterType == GuideFilterType.Rooms)
                rooms.let {
                    holder.bindRoom(it[position], filter?.filterId == it[position].id, filterListener)
                }
            else
                GuideFilterType.values()[position].let {
                    // Type rows map positions 0 to 2 onto the first three GuideFilterType
                    // constants in declaration order, ticking the one equal to the current type.
                    holder.bind(it, filter?.filterType == GuideFilterType.values()[position], filterListener)
                }
        }
    }
}
