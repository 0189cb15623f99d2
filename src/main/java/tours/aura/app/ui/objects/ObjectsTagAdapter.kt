/*
 * Lists tag strings as tappable rows and reports the tapped tag to the callback. Each tag is
 * displayed with a leading "#", while the callback receives the bare tag text, so it can be
 * compared directly with object tags.
 */
package tours.aura.app.ui.objects

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import tours.aura.app.R

class ObjectsTagAdapter(val context: Context, val tagsList: List<String>?, val selectionListener: (String) -> Unit) : RecyclerView.Adapter<ObjectsTagAdapter.TagViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ObjectsTagAdapter.TagViewHolder {

        val view: View = LayoutInflater.from(context).inflate(R.layout.viewholder_filter_tags, parent, false)
        return ObjectsTagAdapter.TagViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list shows no rows.
        return tagsList?.count() ?: 0
    }

    override fun onBindViewHolder(holder: TagViewHolder, position: Int) {

        // The safe call only guards against a null list, because the elements themselves are
        // non-null strings.
        val tag = tagsList?.get(position)

        tag?.let {

            holder.bindData(it, selectionListener)
        }
    }

    class TagViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        //**MARK: UI Components**//

        val tagTextView     = view.findViewById<TextView>(R.id.tagTextView)

        //**MARK: Bind Item Data**//

        fun bindData(tag: String, selectionListener: (String) -> Unit) {
            tagTextView.text = "#$tag"

            // Reassigned on every bind so a recycled holder reports the tag it currently shows.
            itemView.setOnClickListener {
                selectionListener(tag)
            }
        }
    }
}
