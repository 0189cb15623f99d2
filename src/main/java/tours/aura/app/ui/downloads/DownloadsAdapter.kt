/*
 * Shows a nullable list of downloaded items as rows with the teller and the title. Every row
 * reports taps through the one callback it is given, passing "show" for a tap on the row and
 * "delete" for its delete button. A null list shows zero rows. The owner swaps downloadsList and
 * has to notify the adapter itself.
 */
package tours.aura.app.ui.downloads

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tours.aura.app.R
import tours.aura.app.data.DownloadItem
import tours.aura.app.manager.AppLocalisation

class DownloadsAdapter(
    val context: Context,
    var downloadsList: List<DownloadItem>?,
    val selectionListener: (String, DownloadItem) -> Unit
) :
    RecyclerView.Adapter<DownloadsAdapter.DownloadsViewHolder>() {

    /**
     * Each holder looks up its views once and sets the localized delete label when it is created,
     * not on every bind.
     */
    class DownloadsViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val tellerTextView: TextView
        val titleTextView: TextView
        val deleteButton: Button

        init {
            tellerTextView = view.findViewById(R.id.downloadItemTellerView)
            titleTextView = view.findViewById(R.id.downloadItemTitleView)
            deleteButton = view.findViewById(R.id.deleteTourButton)
            deleteButton.text = AppLocalisation.resources.get(R.string.delete)
        }
        /**
         * Both listeners are set again on every bind, so a recycled row always reports the item it
         * is showing now.
         */
        fun bindData(item: DownloadItem, actionListener: (String, DownloadItem) -> Unit) {
            tellerTextView.text = item.teller
            titleTextView.text = item.title

            itemView.setOnClickListener {
                actionListener("show", item)
            }

            deleteButton.setOnClickListener {
                actionListener("delete", item)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadsViewHolder {
        val adapterLayout =
            LayoutInflater.from(context).inflate(R.layout.viewholder_download_item, parent, false)
        return DownloadsViewHolder(adapterLayout)
    }

    override fun getItemCount(): Int {
        // A null list counts as empty.
        return downloadsList?.size ?: 0
    }

    override fun onBindViewHolder(holder: DownloadsViewHolder, position: Int) {
        downloadsList?.let {
            // The position is in range because getItemCount reads the size from this same list.
            val item = it[position]
            holder.bindData(item,selectionListener)
        }
    }
}
