/*
 * Shows the filter picker for a guide and turns a pick into the objects screen's filter. The
 * starting filter comes from the fragment arguments, and each guide the view model emits gets a
 * fresh adapter with that filter, scrolled to its selected row. Type-row taps only switch the
 * adapter's level in place; item taps store the new filter in ContentManager, or clear it when it
 * equals the starting one, then return to nav_objects.
 */
package tours.aura.app.ui.objectfilter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import tours.aura.app.NavigationStyleListener
import tours.aura.app.R
import tours.aura.app.data.GuideFilter
import tours.aura.app.data.GuideFilterType
import tours.aura.app.manager.AppLocalisation
import tours.aura.app.manager.ContentManager
import tours.aura.app.ui.objects.ObjectsViewModel

class ObjectsFilterFragment : Fragment() {
    private lateinit var objectViewModel: ObjectsViewModel
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: ObjectsFilterAdapter

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val filterType = arguments?.getString("filterType")
        val filterText = arguments?.getString("filterText")
        // Bundle.getInt yields 0 for a missing key, so -1 is used only when there are no
        // arguments; guideId is likewise 0, not null, when its key is absent.
        val filterId = arguments?.getInt("filterId") ?: -1
        val guideId = arguments?.getInt("guideId")
        var currentFilter : GuideFilter? = null

        objectViewModel = ViewModelProvider(this).get(ObjectsViewModel::class.java)

        val root = inflater.inflate(R.layout.fragment_objects_filter, container, false)
        // Title changes are skipped when the activity doesn't implement NavigationStyleListener.
        val listener = this.activity as? NavigationStyleListener
        context?.let { safeContext ->
            currentFilter = if (filterType != null) GuideFilter(GuideFilterType.valueOf(filterType), filterText, filterId) else null
            // An unknown filterType name makes valueOf throw IllegalArgumentException.
            if (currentFilter != null) {
                listener?.changeNavigationBarTitle(currentFilter?.filterType?.name ?: "")
            } else {
                listener?.changeNavigationBarTitle(AppLocalisation.resources[R.string.filter_exhibits])
            }
        }

        val filterListener : (GuideFilterType?, String?, Int) -> Unit = { filterType : GuideFilterType?, filterText : String?, filterId : Int ->
            val filter = GuideFilter(filterType, filterText, filterId)
            listener?.changeNavigationBarTitle(filter.filterType?.name ?: "")
            if (filterText == null && filterId == -1) {
                // A null type returns the list to the three type rows; adapter is already assigned
                // here because rows only exist after the observer has set it.
                adapter.filter = filter
                adapter.notifyDataSetChanged()
            } else {
                // Compared against the filter the screen opened with, not the adapter's current
                // one.
                val target = currentFilter
                // Choosing the active filter again clears it; tags all carry -1, so their text tells them apart
                if (target != null && filter.filterType == target.filterType && filter.filterId == target.filterId && filter.text == target.text) {
                    context?.let { safeContext ->
                        ContentManager.getInstance(safeContext).currentFilter = null
                    }
                    // popBackStack with inclusive false keeps nav_objects on the stack and removes
                    // everything above it.
                    findNavController().popBackStack(R.id.nav_objects, false)
                } else {
                    context?.let { safeContext ->
                        ContentManager.getInstance(safeContext).currentFilter = filter
                    }
                    findNavController().popBackStack(R.id.nav_objects, false)
                }
            }
        }

        recyclerView = root.findViewById(R.id.filterRecyclerView)

        val guideLiveData = objectViewModel.guide
        // Each emission replaces the adapter, so a level the user switched to is reset to the
        // starting filter.
        guideLiveData.observe(viewLifecycleOwner, { guide ->
            context?.let { safeContext ->
                adapter = if (filterType != null) ObjectsFilterAdapter(safeContext, guide, GuideFilter(GuideFilterType.valueOf(filterType), filterText, filterId), filterListener)
                else ObjectsFilterAdapter(safeContext, guide, null, filterListener)
            }

            val layoutManager = LinearLayoutManager(context)
            recyclerView.layoutManager = layoutManager
            recyclerView.adapter = adapter
            adapter.getSelectedPosition()?.let {
                recyclerView.scrollToPosition(it)
            }
        })
        // With no arguments guideId is null and no guide is requested, so the list stays empty.
        guideId?.let { objectViewModel.getGuide(it) }

        return root
    }
}
