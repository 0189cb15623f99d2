/*
 * Shows the stored history list and, when a row is tapped, opens either the tour screen or the
 * track screen through MainActivity, depending on the item's type. onCreateView builds the click
 * callback, gets HistoryViewModel, creates the adapter with an empty list, attaches it to the
 * RecyclerView, and then observes the view model's LiveData. Each emission replaces the adapter's
 * list and redraws it. The adapter has to exist before it is assigned to the RecyclerView, because
 * the field is lateinit.
 */
package tours.aura.app.ui.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import tours.aura.app.MainActivity
import tours.aura.app.R
import tours.aura.app.data.ContentListItem
import tours.aura.app.data.History

class HistoryFragment: Fragment() {
    var historyViewModel: HistoryViewModel? = null
    lateinit var adapter: HistoryAdapter
    lateinit var recyclerView: RecyclerView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view =  inflater.inflate(R.layout.fragment_history, container, false)


        // Only the types "tours" and "object" lead anywhere; a tap on a row of any other type does
        // nothing. A tap also does nothing unless the host activity is a MainActivity.
        val selectedGuideCallback: (History) -> Unit = {
            if(it.type == "tours") {
                val bundle = bundleOf(
                    "tourId" to it.id,
                    "guideId" to it.guideId,
                    "guideName" to it.name,
                    "guideImage" to it.picture,
                    "referer" to "main"
                )
                val parent = this.activity
                if (parent is MainActivity) {
                    parent.navigateToFragment(R.id.nav_tour, bundle)
                }
            } else if(it.type == "object") {
                // Object entries are wrapped as a ContentListItem and passed under "TrackItem",
                // while tours pass their id directly as "tourId".
                val item = ContentListItem(it.id, it.type, 0)
                val bundle = bundleOf(
                    "TrackItem" to item,
                    "guideId" to it.guideId,
                    "guideName" to it.name,
                    "guideImage" to it.picture,
                    "referer" to "main"
                )
                val parent = this.activity
                if (parent is MainActivity) {
                    parent.navigateToFragment(R.id.nav_track, bundle)
                }
            }
        }

        this.context?.let {
            historyViewModel = ViewModelProvider(this).get(HistoryViewModel::class.java)
        }
        this.context?.let {
            // The adapter starts out empty, and the observer below fills it once the history
            // LiveData emits.
            this.adapter = HistoryAdapter(it, listOf(), selectedGuideCallback)
        }


        this.recyclerView = view.findViewById(R.id.history_recycleView)
        this.recyclerView.layoutManager = LinearLayoutManager(this.context)
        this.recyclerView.adapter = this.adapter

        // Observing with viewLifecycleOwner stops updates when the fragment's view is destroyed,
        // so the adapter of a discarded view is never touched.
        historyViewModel?.let { vm->
            vm.history.observe(viewLifecycleOwner, Observer { history->
                this.adapter.history = history
                // Assigning adapter.history alone does not make the RecyclerView rebind, so the
                // whole list is redrawn here.
                this.adapter.notifyDataSetChanged()
            })
        }

        return view
    }
}
