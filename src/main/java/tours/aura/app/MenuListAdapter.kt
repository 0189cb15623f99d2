/*
 * Shows drawer menu rows from itemList and reports a tapped row's item to selectionListener.
 * itemList is a var so MainActivity can swap in a rebuilt list, after which notifyDataSetChanged
 * must be called for the rows to change. Each bind sets the title, picks the text colour from the
 * item's enabled flag and replaces the row's click listener, so a recycled row never keeps an old
 * item.
 */
package tours.aura.app

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class MenuListAdapter(
    val context: Context,
    var itemList: List<MenuNavigationItem>,
    val selectionListener: (item: MenuNavigationItem) -> Unit
) : RecyclerView.Adapter<MenuListAdapter.MenuNavigationViewHolder>() {
    override fun getItemCount(): Int = itemList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuNavigationViewHolder =
        MenuNavigationViewHolder(
            LayoutInflater.from(context)
                .inflate(R.layout.viewholder_menu_navigation_item, parent, false)
        )

    override fun onBindViewHolder(holder: MenuNavigationViewHolder, position: Int) {
        holder.bindData(context, itemList[position], selectionListener)
    }

    class MenuNavigationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTextView: TextView =
            view.findViewById(R.id.menuItemTextView)

        fun bindData(context: Context, item: MenuNavigationItem, selectionListener: (item: MenuNavigationItem) -> Unit) {
            titleTextView.text = item.title

            // Disabled rows still receive clicks, and only their colour differs.
            if (item.enabled) titleTextView.setTextColor(context.resources.getColor(R.color.colorText))
            else titleTextView.setTextColor(context.resources.getColor(R.color.disabledTextColor))
            itemView.setOnClickListener {
                selectionListener(item)
            }
        }
    }
}
