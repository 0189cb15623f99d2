/*
 * Shows guide objects as grid cells with name, room name and image, and lets the screen narrow
 * which objects appear. The adapter keeps the constructor list as its source and a mutable list as
 * what is displayed. search, filter and searchTag each rebuild that displayed list from scratch
 * and then redraw the grid, so a later call replaces an earlier one rather than narrowing it
 * further. search draws from the constructor list, while filter and searchTag draw from the
 * guide's own objects. Tapping a cell hands the bound object to the selection callback.
 */
package tours.aura.app.ui.objects

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import tours.aura.app.R
import tours.aura.app.data.Guide
import tours.aura.app.data.GuideFilter
import tours.aura.app.data.GuideFilterType
import tours.aura.app.data.GuideObject
import tours.aura.app.manager.AssetManager

class ObjectsGridAdapter(val context: Context, val objects: List<GuideObject>?, val guide: Guide?, val selectionListener: (GuideObject) -> Unit) : RecyclerView.Adapter<ObjectsGridAdapter.ObjectViewHolder>() {

    /**
     * Displayed items. A null constructor list shows an empty grid until a search or filter
     * replaces this.
     */
    var list = objects ?: emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ObjectsGridAdapter.ObjectViewHolder {

        val view: View = LayoutInflater.from(context).inflate(R.layout.viewholder_grid_object, parent, false)
        return ObjectsGridAdapter.ObjectViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.count()
    }

    override fun onBindViewHolder(holder: ObjectViewHolder, position: Int) {

        holder.bindData(context, list[position], selectionListener)
    }

    class ObjectViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        //**MARK: UI Components**//

        val objectTextView     = view.findViewById<TextView>(R.id.gridObjectTextView)
        val objectImageView    = view.findViewById<ImageView>(R.id.gridObjectImageView)
        val floorTextView      = view.findViewById<TextView>(R.id.gridFloorTextView)

        //**MARK: Bind Item Data**//

        fun bindData(context: Context, item: GuideObject, selectionListener: (GuideObject) -> Unit) {
            objectTextView.text = item.name

            floorTextView.text = item.roomName

            AssetManager.loadImage(context, item.picture, objectImageView, true, 8F)

            // Set again on every bind because holders are recycled, so the listener reports the
            // item shown now rather than one bound earlier.
            itemView.setOnClickListener {
                selectionListener(item)
            }
        }
    }

    //**MARK: Search**//

    fun search(text: String?) {

        // Null text restores the full constructor list, and any other text filters it. Fields
        // match on a substring, but a tag must equal the whole text. For example "paint" finds a
        // tag "Paint" but not "Painting".
        list = if (text != null) {
            objects?.filter {
                // Field and tag matches ignore case.
                it.name.contains(text, true) ||
                it.roomName?.contains(text, true) == true ||
                it.floorName?.contains(text, true) == true ||
                it.collection?.contains(text, true) == true ||
                it.tags?.any { tag -> tag.equals(text, true) } == true ||
                it.objectDescription?.contains(text, true) == true } ?: emptyList()
        }
        else {
            objects ?: emptyList()
        }

        // The list is replaced wholesale, so the whole data set is reported as changed.
        notifyDataSetChanged()
    }

    //**MARK: Filter**//

    fun filter(filter: GuideFilter?) {

        // A null filter shows a copy of every guide object.
        if (filter != null) {

            if (filter.filterType == GuideFilterType.Rooms) {

                // Keeps objects whose room name equals the filter text.
                list = guide?.objects?.filter { it.roomName == filter.text ?: false } ?: emptyList()
            }
            else if (filter.filterType == GuideFilterType.Tags && filter.text != null) {

                // Tag matching here is exact and case-sensitive, unlike in search.
                list = guide?.objects?.filter { it.tags?.contains(filter.text) == true } ?: emptyList()
            }
            else if (filter.filterType == GuideFilterType.Collections) {

                // Gathers the items of every collection whose id equals the filter id, then keeps
                // guide objects with those ids. Results follow the guide's object order, not the
                // collection's.
                val items = guide?.collections?.filter {
                    it.id == filter.filterId
                }?.flatMap {
                    it.items ?: emptyList()
                }

                val ids = items?.map { it.id } ?: emptyList()

                list = guide?.objects?.filter {
                    ids.contains(it.id)
                } ?: emptyList()
            }
            else {
                // Any other filter type, or a tag filter without text, empties the grid.
                list = emptyList()
            }
        }
        else {
            list = guide?.objects?.toList() ?: emptyList()
        }

        notifyDataSetChanged()
    }

    //**MARK: Tag**//

    fun searchTag(tag: String) {

        // Case-sensitive whole-tag match over the guide's objects, which discards any active
        // search or filter.
        list = guide?.objects?.filter { it.tags?.contains(tag) == true } ?: emptyList()

        notifyDataSetChanged()
    }
}
