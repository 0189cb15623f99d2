/*
 * Shows a nullable list of museum items as clickable RecyclerView rows, each bound through its
 * view holder's bindData. Spotlight items get a visible label and a taller row. Each image is
 * loaded with Picasso from a local file when AssetManager has one, or else from the item's URL. A
 * successful load makes the image circular and writes the bitmap to the local cache on a
 * background coroutine. Calling load swaps the list and redraws every row.
 */
package tours.aura.app.ui.home

import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import tours.aura.app.R
import tours.aura.app.data.MuseumItem
import tours.aura.app.manager.AppLocalisation
import tours.aura.app.manager.AssetManager

/**
 * A null items list is allowed: getItemCount then reports zero rows and onBindViewHolder binds
 * nothing.
 */
class DiscoverItemAdapter(val context: Context,
                          var items: List<MuseumItem>?,
                          val itemClickListener: (MuseumItem) -> Unit) : RecyclerView.Adapter<DiscoverItemAdapter.HomeItemViewHolder>() {
    class HomeItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleTextView = view.findViewById<TextView>(R.id.itemTitleView)
        val imageView = view.findViewById<ImageView>(R.id.guideImageView)
        val subTitleTextView = view.findViewById<TextView>(R.id.itemSubtitleView)
        val spotlightTextView = view.findViewById<TextView>(R.id.itemSpotlightView)
        val beaconIndicatorView = view.findViewById<ImageView>(R.id.beaconIndicator)

        init {
            // The label text is set once per holder, because it does not depend on the item.
            spotlightTextView.setText(AppLocalisation.resources.get(R.string.spotlight))
        }

        fun isSpotlight(item: MuseumItem): Boolean {
            // The check is an exact, case-sensitive string match on the item's type.
            return item.type == "spotlight";
        }

        fun bindData(
            item: MuseumItem,
            context: Context,
            listener: (MuseumItem) -> Unit
        ) {
            titleTextView.text = item.name

            // Both counts must be positive for the subtitle to show them, so an item with 12
            // objects and 0 tours shows the coming-soon text; the format string receives objects
            // first, then tours.
            if (item.toursCount > 0 && item.objectsCount > 0) {
                val text = String.format(
                    AppLocalisation.resources.get(R.string.museum_discover_info),
                    item.objectsCount,
                    item.toursCount
                )
                subTitleTextView.text = text
            } else {
                subTitleTextView.text = AppLocalisation.resources.get(R.string.coming_soon)
            }

            val spotlight = isSpotlight(item)
            spotlightTextView.visibility = if (spotlight) { View.VISIBLE } else { View.GONE }

            val callback = object : Callback {
                override fun onSuccess() {
                    // The bitmap Picasso just placed in the view is wrapped in a rounded drawable
                    // and shown instead of the plain one.
                    val bitmap = (imageView.drawable as BitmapDrawable).bitmap
                    val circularBitmapDrawable = RoundedBitmapDrawableFactory.create(
                        context.resources, bitmap
                    )
                    circularBitmapDrawable.setCircular(true)
                    circularBitmapDrawable.cornerRadius = 20f
                    imageView.setImageDrawable(circularBitmapDrawable)
                    // Cache the downloaded image locally in the background
                    CoroutineScope(Dispatchers.Default).launch {
                        // Saving runs on the Default dispatcher, off the main thread, and is
                        // skipped when there is no AssetManager instance or no path for the
                        // picture.
                        AssetManager.instance?.getImagePath(item.picture)?.let { path ->
                            AssetManager.saveContent(path, bitmap)
                        }
                    }
                }

                override fun onError(e: Exception) {
                    imageView.setImageResource(R.drawable.object_image_placeholder)
                }
            }
            // A locally cached file takes priority, and the network URL is used only when
            // getImageFileForUrl returns null; both paths share the same callback.
            AssetManager.getImageFileForUrl(item.picture)?.let { file ->
                Picasso.get().load(file).into(imageView, callback);
            } ?: Picasso.get().load(item.picture).into(imageView, callback);

            itemView.setOnClickListener {
                listener.invoke(item)
            }
            val layoutParams = itemView.layoutParams
            // Heights are given in dp and scaled by screen density, so at density 2.0 a spotlight
            // row is 620 px and a normal row 480 px.
            layoutParams.height = if (spotlight) {
                (310 * context.resources.displayMetrics.density).toInt()
            } else {
                (240 * context.resources.displayMetrics.density).toInt()
            }
            itemView.layoutParams = layoutParams

            // Grey out items that are not on display
            if (!item.onDisplay) {
                val matrix = ColorMatrix()
                matrix.setSaturation(0f)
                val filter = ColorMatrixColorFilter(matrix)
                imageView.colorFilter = filter
            } else {
                // Views are recycled, so both the filter and the beacon indicator are set on every
                // bind; otherwise a row could keep the previous item's state.
                imageView.colorFilter = null
            }
            if (item.hasBeacons) {
                beaconIndicatorView.visibility = View.VISIBLE
            } else {
                beaconIndicatorView.visibility = View.GONE
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): HomeItemViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.viewholder_home_item, parent, false)
        return HomeItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: HomeItemViewHolder, position: Int) {
        val item: MuseumItem? = items?.get(position)
        if (item != null) {
            // When the list is null nothing is bound.
            holder.bindData(item, context, itemClickListener)
        }
    }

    fun load(items: List<MuseumItem>?) {
        this.items = items
        // Every row is redrawn, because no diff against the old list is computed.
        notifyDataSetChanged()
    }
}
