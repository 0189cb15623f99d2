/*
 * Reads guideId and sectionIndex from the arguments, asks ObjectsViewModel for that guide and,
 * once it arrives, fills the list with one section's entries through GuideItemAdapter. A tap
 * navigates with the tapped item's id, its name and type, the guide id, and main as the referer.
 */
package tours.aura.app.ui.tourlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tours.aura.app.R
import tours.aura.app.ui.guide.GuideItemAdapter
import tours.aura.app.ui.objects.ObjectsViewModel

/**
 * "See all" of a tours or themes section: the section's tours, each opening nav_tour.
 */
class TourListFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Missing arguments default to 0, which picks guide 0 and the first section.
        val guideId = arguments?.getInt("guideId") ?: 0
        val sectionIndex = arguments?.getInt("sectionIndex") ?: 0
        val root = inflater.inflate(R.layout.fragment_tour_list, container, false)
        val recyclerView: RecyclerView = root.findViewById(R.id.tourListRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        val viewModel = ViewModelProvider(this).get(ObjectsViewModel::class.java)
        viewModel.guide.observe(viewLifecycleOwner) { guide ->
            val section = guide?.sections?.getOrNull(sectionIndex)
            if (guide != null && section != null) {
                recyclerView.adapter = GuideItemAdapter(requireContext(), guide, section) { item, name, type ->
                    findNavController().navigate(R.id.nav_tour, bundleOf(
                        "tourId" to item.id, "tourName" to name, "guideId" to guideId, "type" to type,
                        "referer" to "main", "refererId" to guideId
                    ))
                }
            }
        }
        viewModel.getGuide(guideId)
        return root
    }
}
