/*
 * Lists downloaded tours from the database and lets the user open or delete them.
 * DownloadsViewModel supplies the list as LiveData, and every emission replaces the adapter's list
 * and redraws it. A row tap navigates to the tour screen with the tour's id, guide id, title and
 * type. A delete removes the database record and any asset files that still exist on an IO
 * coroutine, then notifies the adapter on the main thread.
 */
package tours.aura.app.ui.downloads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tours.aura.app.R
import tours.aura.app.data.DownloadItem
import tours.aura.app.database.AppDatabase

class DownloadsFragment : Fragment() {

    lateinit var adapter: DownloadsAdapter
    var downloadsViewModel: DownloadsViewModel? = null
    lateinit var recyclerView: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_downloads, container, false)

        // Any mode other than "delete" is treated as opening the tour.
        val actionListener: (String,DownloadItem) -> Unit = { mode, item ->
            if (mode == "delete") {
                deleteTour(item)
            } else {
                // The fragment's root view is looked up when the tap happens, so navigation is
                // skipped if the view is gone by then.
                val mainNavController = this.view?.findNavController()
                val bundle = bundleOf(
                    "tourId" to item.id, "guideId" to item.guideId,
                    "tourName" to item.title, "type" to item.type
                )
                mainNavController?.navigate(R.id.nav_tour, bundle)
            }
        }
        // The context is non-null during a normal onCreateView, so the view model and the adapter
        // are both created here.
        if (context != null) {
            downloadsViewModel = ViewModelProvider(this)[DownloadsViewModel::class.java]
        }
        context?.let {
            adapter = DownloadsAdapter(it, listOf(), actionListener)
        }
        recyclerView = view.findViewById(R.id.filterRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, even
        // if the fragment instance stays alive.
        downloadsViewModel?.downloads?.observe(viewLifecycleOwner) { data ->
            adapter.downloadsList = data
            adapter.notifyDataSetChanged()
        }

        return view
    }

    private fun deleteTour(item: DownloadItem) {
        // If the fragment is detached, the method returns without deleting anything.
        val tourDao = AppDatabase.getInstance(context ?: return).downloadDao
        CoroutineScope(Dispatchers.IO).launch {
            tourDao.delete(item)
            // remove the downloaded asset files as well
            val assetList = item.assetList
            // Only files that exist are deleted, and assets with a null file are skipped.
            for (asset in assetList) {
                asset.file?.let {
                    if (it.exists()) {
                        it.delete()
                    }
                }
            }
            // The adapter touches views, so the notify call is moved back to the main thread after
            // the IO work.
            CoroutineScope(Dispatchers.Main).launch {
                adapter.notifyDataSetChanged()
            }
        }
    }
}
