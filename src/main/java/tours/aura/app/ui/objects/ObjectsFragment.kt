/*
 * Shows one section of a guide as a searchable, filterable two-column grid of objects, with a
 * horizontal row of search tags above it. onCreateView reads the guideId and sectionId arguments,
 * binds the views, asks the view model to load the guide and wires the listeners. The guide
 * LiveData observer then builds both adapters and applies the filter held by the ContentManager
 * singleton. Search text, tag taps, the clear button and the filter chip all feed the grid
 * adapter's search, searchTag and filter methods, so that adapter has to exist before they run.
 */
package tours.aura.app.ui.objects

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import tours.aura.app.R
import tours.aura.app.data.ContentListItem
import tours.aura.app.data.GuideObject
import tours.aura.app.manager.AppAnalytics
import tours.aura.app.manager.AppLocalisation
import tours.aura.app.manager.ContentManager

class ObjectsFragment : Fragment() {

    /**
     * Obtained from a provider scoped to this fragment, so its guide LiveData is what the observer
     * below listens to.
     */
    private lateinit var objectViewModel: ObjectsViewModel

    lateinit var sectionTitle: TextView
    lateinit var sectionImageView: ImageView
    lateinit var searchEditText: EditText
    lateinit var tagAdapter: ObjectsTagAdapter
    lateinit var tagRecyclerView: RecyclerView
    /**
     * Assigned only inside the guide observer, not in onCreateView itself, which is why the text
     * watcher checks whether it is initialized before searching.
     */
    lateinit var objectAdapter: ObjectsGridAdapter
    lateinit var objectRecyclerView: RecyclerView
    lateinit var clearButton: ImageButton
    lateinit var filterButton: Button
    lateinit var currentFilterLayout : LinearLayout
    lateinit var currentFilterTextView : TextView


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Bundle.getInt returns 0 for a missing key, so these are null only when the fragment has
        // no arguments at all; sectionId is later matched against section ids and falls back to 0
        // as the referer id.
        val guideId = arguments?.getInt("guideId")
        val sectionId = arguments?.getInt("sectionId")


        // Reported every time the view is created, so returning to this screen counts as another
        // view.
        AppAnalytics.sendView(this@ObjectsFragment, "Must-See")


        objectViewModel =
            ViewModelProvider(this).get(ObjectsViewModel::class.java)

        val root = inflater.inflate(R.layout.fragment_objects, container, false)

        //findViewById
        sectionTitle = root.findViewById(R.id.objectsTitleTextView)
        sectionImageView = root.findViewById(R.id.guideObjectsImageView)
        searchEditText = root.findViewById(R.id.searchAuraGuideButton)
        tagRecyclerView = root.findViewById(R.id.tagsRecyclerView)
        objectRecyclerView = root.findViewById(R.id.objectsRecyclerView)
        clearButton = root.findViewById(R.id.clearImageButton)
        filterButton = root.findViewById(R.id.filterObjectsButton)
        currentFilterLayout = root.findViewById(R.id.filterShowLayout)
        currentFilterTextView = root.findViewById(R.id.currentFilterTextView)

        //loadGuide
        guideId?.let { objectViewModel.getGuide(it) }

        //click object in list
        val listener: (GuideObject) -> Unit = {
            //parse bundle
            val bundle = bundleOf(Pair("TrackItem", ContentListItem(it.id, "object", 0)), Pair("objectName",it.name), Pair("guideId",guideId), Pair("referer","section"), Pair("refererId",sectionId?: 0)  )
            findNavController().navigate(R.id.action_nav_objects_to_nav_track, bundle)
        }

        //click a tag
        val tagClickListener: (String) -> Unit = {
            searchEditText.setText(it)
            objectAdapter.searchTag(it)
        }

        //clear button
        clearButton.visibility = View.GONE
        // Searching with null resets the grid before the text is cleared; setText("") then fires
        // onTextChanged, which runs search("") and hides the button again.
        clearButton.setOnClickListener {
            objectAdapter.search(null)
            clearButton.visibility = View.GONE
            searchEditText.setText("")
            searchEditText.clearFocus()
        }

        //current filter remove
        currentFilterLayout.setOnClickListener {
            // Clearing the filter in ContentManager, not just in the adapter, keeps it from being
            // reapplied when the guide observer runs again, because the observer reads the filter
            // from there.
            context?.let { ctx ->
                ContentManager.getInstance(ctx).currentFilter = null
                objectAdapter.filter(null)
                // Restores the same look the observer uses when no filter is set, and the tag row
                // comes back, since tags and the filter chip are never shown together.
                filterButton.setText("Filter")
                filterButton.isSelected = false
                filterButton.setTextColor(resources.getColor( R.color.colorText))
                currentFilterLayout.visibility = View.GONE
                tagRecyclerView.visibility = View.VISIBLE
            }
        }

        //filter clicked
        filterButton.setOnClickListener {
            // When context is null the bundle below is null, and the filter screen is opened with
            // no arguments.
            val controller = findNavController()
            // without a context no arguments are passed
            val bundle = context?.let { ctx ->
                val currentFilter = ContentManager.getInstance(ctx).currentFilter
                // The current filter is passed by value: its type as the enum name, plus its text
                // and id, so the filter screen can show it as selected.
                if (currentFilter != null) {
                    bundleOf(
                        Pair("filterType",currentFilter.filterType?.name),
                        Pair("filterText",currentFilter.text),
                        Pair("filterId",currentFilter.filterId),
                        Pair("guideId",guideId),
                        Pair("from","objectlist"))
                } else {
                    // A filterId of -1 and null type and text tell the filter screen that nothing
                    // is selected.
                    bundleOf(
                        Pair("filterType",null),
                        Pair("filterText",null),
                        Pair("filterId",-1),
                        Pair("guideId",guideId),
                        Pair("from","objectlist"))
                }
            }
            controller.navigate(R.id.action_nav_objects_to_objectsFilterFragment,bundle)
        }

        //search text change
        searchEditText.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every keystroke re-runs the search, including when the text is set from a tag
                // click or the clear button.
                // Text restored with the view comes before the guide, and with it the adapter.
                if (this@ObjectsFragment::objectAdapter.isInitialized) objectAdapter.search(s.toString())
                // The clear button tracks the text length, so "vase" (4 characters) shows it and
                // "" hides it.
                if (s != null) {
                    clearButton.visibility = if (s.count() > 0 ) View.VISIBLE else View.GONE
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        //set the content
        objectViewModel.guide.observe(
            viewLifecycleOwner,
            { guide ->

                val section = guide?.sections?.find { it.id == sectionId }

                //tag content
                val tags = section?.searchTags ?: emptyList()
                // Both adapters are rebuilt on every guide emission; if no section matches
                // sectionId, the tag list is empty and the title and picture are loaded with null.
                context?.let { context ->
                    tagAdapter = ObjectsTagAdapter(context, tags, tagClickListener)
                    // Tags scroll sideways in a single row.
                    tagRecyclerView.layoutManager = LinearLayoutManager(context).also { it.orientation = LinearLayoutManager.HORIZONTAL }
                    tagRecyclerView.adapter = tagAdapter
                }

                //searcht text
                searchEditText.hint = section?.searchPlaceHolder?.let { String.format(AppLocalisation.resources[R.string.try_format],it) } ?: AppLocalisation.resources[R.string.search]

                //section title
                sectionTitle.text = section?.name

                //section image
                Picasso.get().load(section?.picture).into(sectionImageView)

                //obejecs
                val objectsIds = section?.items?.map { it.id }
                // Keeps the order of guide.objects rather than the section's item order; when the
                // section is missing, objectsIds is null, every test yields false and the list is
                // empty.
                val objects = guide?.objects?.filter {objectsIds?.contains(it.id) ?: false }
                context?.let { context -> objectAdapter = ObjectsGridAdapter(context, objects,guide,listener) }
                // Two columns, for example six objects fill three rows.
                objectRecyclerView.layoutManager = GridLayoutManager(context, 2)
                objectRecyclerView.adapter = objectAdapter

                //filter - if selected
                context?.let { context ->

                    val currentFilter = ContentManager.getInstance(context).currentFilter
                    // Runs after the grid adapter is built, so a filter chosen on the filter
                    // screen and stored in ContentManager is reapplied when this screen reloads.
                    // "Filter (1)" reflects that at most one filter is held.
                    if (currentFilter != null ) {
                        filterButton.setText("Filter (1)")
                        filterButton.isSelected = true
                        filterButton.setTextColor(Color.WHITE)
                        currentFilterLayout.visibility = View.VISIBLE
                        currentFilterTextView.setText(currentFilter.text)
                        tagRecyclerView.visibility = View.GONE
                    } else {
                        // The tag row is shown only when no filter is active.
                        filterButton.isSelected = false
                        filterButton.setTextColor(resources.getColor( R.color.colorText))
                        currentFilterLayout.visibility = View.GONE
                        tagRecyclerView.visibility = View.VISIBLE
                    }

                    //do the filtering
                    objectAdapter.filter(currentFilter)
                }
            }
        )


        return root
    }

    override fun onStart() {
        super.onStart()
    }
}
