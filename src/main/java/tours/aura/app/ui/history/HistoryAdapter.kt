/*
 * Renders a list of History records as clickable rows, each showing the record's name and a
 * picture loaded with Picasso. The list is a public, nullable var that callers replace and then
 * follow with a notify call; null is counted as zero rows. Each row's click hands its own History
 * item to the selectionListener given at construction.
 */
package tours.aura.app.ui.history

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import tours.aura.app.R
import tours.aura.app.data.History

class HistoryAdapter(val context: Context, var history: List<History>?,  val selectionListener: (History) -> Unit) : RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>() {
    class HistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.historyImageView)
        val titleTextView: TextView = view.findViewById(R.id.historyTitleView)

        fun bindData(
            item: History,
            selectionListener:  (History) -> Unit
        ) {
            this.titleTextView.text = item.name
            // Picasso loads the image asynchronously into the recycled ImageView, so a reused row
            // gets the new item's picture once it arrives.
            Picasso.get().load(item.picture).into(this.imageView)
            // The click listener is set again on every bind because rows are recycled, so it
            // always reports the item currently shown.
            itemView.setOnClickListener {
                selectionListener(item)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryAdapter.HistoryViewHolder {
        val view = LayoutInflater.from(this.context).inflate(R.layout.viewholder_history_item, parent, false)
        return HistoryViewHolder(view)
    }

    override fun getItemCount(): Int {
        return history?.size ?: 0
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        history?.let {
            holder.bindData(it[position], selectionListener)
        }
    }


}
