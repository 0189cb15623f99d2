/*
 * Runs a search screen that sends queries either to a guide-scoped search or to a web search, and
 * opens the chosen result. onCreateView reads the arguments, wires the edit field and the clear
 * and cancel buttons, and builds the navigation callback. When guideId is 0 it calls setupSearch
 * at once; otherwise it waits for the view model's guide LiveData to emit. setupSearch creates the
 * SearchAdapter with its trend strings and installs the search and cancel handlers, and search
 * logs analytics before asking the view model. Results come back through the view model's result
 * LiveData, which toggles loading, fills the adapter or shows an error.
 */
package tours.aura.app.ui.search

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tours.aura.app.NavigationStyleListener
import tours.aura.app.R
import tours.aura.app.data.ContentListItem
import tours.aura.app.data.Guide
import tours.aura.app.data.GuideSearchData
import tours.aura.app.manager.AppAnalytics
import tours.aura.app.manager.AppLocalisation
import tours.aura.app.webservice.Result

class SearchFragment : Fragment() {

    private lateinit var searchViewModel: SearchViewModel

    lateinit var searchEditText: EditText
    lateinit var clearButton: ImageButton
    lateinit var closeButton: Button
    lateinit var searchLabel: TextView
    lateinit var adapter: SearchAdapter
    lateinit var recyclerView: RecyclerView

    /**
     * Passed with every search to AppAnalytics.sendSearch; it stays "" and 0 when the arguments
     * lack these keys.
     */
    var referer: String = ""
    var refererId: Int = 0

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Nullable: with no arguments this is null, not 0, so it takes neither the guideId == 0
        // branch nor the getGuide call below.
        val guideId = arguments?.getInt("guideId", 0)
        referer = arguments?.getString("referer", null) ?: ""
        refererId = arguments?.getInt("refererId", 0) ?: 0
        val searchTrends = arguments?.getStringArrayList("searchTrends")
        val searchPlaceholder = arguments?.getString("searchPlaceholder")
        
        val view = inflater.inflate(R.layout.fragment_search, container, false)

        // Scoped to this fragment, so the guide and result LiveData outlive a rebuilt view.
        searchViewModel = ViewModelProvider(this).get(SearchViewModel::class.java)

        recyclerView = view.findViewById(R.id.search_reycyclerview)
        searchEditText = view.findViewById(R.id.searchAuraGuideButton)
        clearButton = view.findViewById(R.id.clearImageButton)
        closeButton = view.findViewById(R.id.resetSearchButton)
        searchLabel = view.findViewById(R.id.searchTitleLabel)

        searchLabel.text = AppLocalisation.resources[R.string.search]
        searchEditText.hint = AppLocalisation.resources[R.string.search]
        // Override hint with custom placeholder if provided
        if (searchPlaceholder != null) {
            searchEditText.hint = searchPlaceholder
        }
        closeButton.text = AppLocalisation.resources[R.string.cancel]

        val navigationStyleListener = activity as? NavigationStyleListener

        // Used by the adapter as its selection callback. The types "tour" and "guide" have their
        // own destinations, and any other type opens the track screen as a ContentListItem. Every
        // route passes referer "search".
        val navigateToDetailView = { selectedItem: GuideSearchData ->
            val nav = findNavController()
            if (selectedItem.type == "tour") {
                nav.navigate(
                    R.id.action_nav_search_to_nav_tour,
                    bundleOf(
                        "tourId" to selectedItem.id,
                        "tourName" to selectedItem.name,
                        "guideId" to selectedItem.guideId,
                        "type" to selectedItem.type,
                        "referer" to "search"
                    )
                )
            } else if (selectedItem.type == "guide") {
                nav.navigate(
                    R.id.action_nav_search_to_nav_guide,
                    bundleOf(
                        "guideId" to selectedItem.id,
                        "guideName" to selectedItem.name,
                        "referer" to "search"
                    )
                )
            } else {
                val contentListItem = ContentListItem(
                    selectedItem.id,
                    selectedItem.type,
                    0
                )
                // The track route passes this fragment's guideId argument rather than the item's
                // guideId.
                nav.navigate(
                    R.id.action_nav_search_to_nav_track,
                    bundleOf(
                        "TrackItem" to contentListItem,
                        "objectName" to selectedItem.name,
                        "guideId" to guideId,
                        "referer" to "search"
                    )
                )
            }
        }

        clearButton.setOnClickListener {
            searchEditText.setText("")
        }

        // Gaining focus shows cancel and hides the title, but losing focus changes nothing; only
        // the cancel handler restores the title.
        searchEditText.setOnFocusChangeListener { view, isFocused ->
            if (isFocused) {
                closeButton.visibility = View.VISIBLE
                searchLabel.visibility = View.GONE
            }
        }

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The clear button shows only while the text has a non-whitespace character, so "
                // " hides it.
                if (!s.isNullOrBlank()) {
                    clearButton.visibility = View.VISIBLE
                } else {
                    clearButton.visibility = View.GONE
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // With a guide, setupSearch runs on each guide emission, and each run rebuilds the adapter
        // and replaces the handlers.
        if (guideId == 0) {
            setupSearch(null, searchTrends?.toList(), navigateToDetailView)
        } else {
            searchViewModel.guide.observe(viewLifecycleOwner) { guide ->
                setupSearch(guide, searchTrends?.toList(), navigateToDetailView)
            }
        }

        // SUCCESS hides loading, shows cancel in place of the title and loads the data into the
        // current adapter.
        searchViewModel.result.observe(viewLifecycleOwner) { result ->
            if (result.status == Result.Status.SUCCESS) {
                navigationStyleListener?.showLoading(false)
                closeButton.visibility = View.VISIBLE
                searchLabel.visibility = View.GONE
                adapter.load(result.data)
            } else if (result.status == Result.Status.LOADING) {
                navigationStyleListener?.showLoading(true)
            } else if (result.status == Result.Status.ERROR) {
                navigationStyleListener?.showLoading(false)
                // A warning is shown only for API error code 5000. Any other code, or an error
                // with no code, just ends the loading indicator.
                result.apiError?.let { call ->
                    call.code?.let { code ->
                        when (code) {
                            5000 -> navigationStyleListener?.showError(
                                errorType = 0,
                                errorTitle = "Warning",
                                errorDescription = call.message ?: "Something went wrong!"
                            )
                            else -> {}
                        }
                    }
                }
            }
        }

        // The loaded guide arrives through the guide observer above, which then runs setupSearch.
        if (guideId != null) {
            searchViewModel.getGuide(guideId)
        }

        // Runs after all wiring, so the screen starts with no focus and with both buttons hidden
        // until focus or text shows them.
        searchEditText.clearFocus()
        this.view?.clearFocus()
        closeButton.visibility = View.GONE
        clearButton.visibility = View.GONE

        AppAnalytics.sendView(this, "Search")

        return view
    }

    /**
     * Builds a fresh adapter for the given guide, or for none, and binds the search controls to
     * it. The guide is captured here, which decides whether later queries are guide or web
     * searches.
     */
    private fun setupSearch(
            guide: Guide?,
            searchTrends: List<String>?,
            selected: (GuideSearchData) -> Unit
    ) {
        // A trend tap puts the term in the field, shows both buttons and runs the same search as
        // the keyboard action.
        val clickListener = { // Search trend click
            string: String ->
            searchEditText.setText(string)
            closeButton.visibility = View.VISIBLE
            clearButton.visibility = View.VISIBLE
            searchLabel.visibility = View.GONE
            this.search(guide, string)
        }
        context?.let { context ->
            // Use guide search trends if available, otherwise use provided searchTrends
            val trends = guide?.searchTrends ?: searchTrends ?: emptyList()
            adapter = SearchAdapter(context, null, emptyList(), trends, clickListener, selected)
        }

        adapter.setSearchState(SearchState.INITIAL)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        // Only the IME search action starts a query. Returning false leaves the event unconsumed.
        searchEditText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(guide, v.text.toString())
                closeKeyboard()
            }
            false
        }

        // Resets the adapter, and clearing the text also hides the clear button through the text
        // watcher. This puts the screen back in its initial layout.
        closeButton.setOnClickListener {
            adapter.resetSearch()
            searchEditText.setText("")
            closeKeyboard()
            closeButton.visibility = View.GONE
            searchLabel.visibility = View.VISIBLE
        }

        // The adapter was just replaced with an empty one, so a result that is already SUCCESS is
        // loaded into it straight away.
        searchViewModel.result.value?.let { result ->
            if (result.status == Result.Status.SUCCESS) {
                closeButton.visibility = View.VISIBLE
                searchLabel.visibility = View.GONE
                adapter.load(result.data)
            }
        }
    }

    /**
     * A non-null guide runs searchGuide and logs the guide's id; a null guide runs searchWeb and
     * logs id 0. With no context the analytics call is skipped, but the search still runs.
     */
    fun search(guide: Guide?, text: String) {
        if (guide != null) {
            context?.let { AppAnalytics.sendSearch(it, text, guide.id, refererId, referer) }
            searchViewModel.searchGuide(guide, text)
        } else {
            context?.let { AppAnalytics.sendSearch(it, text, 0, refererId, referer) }
            searchViewModel.searchWeb(text)
        }
    }

    /**
     * Shown through the host activity with the title "Error"; errorType defaults to 10.
     */
    fun showError(errorType: Int = 10, errorMessage: String) {
        val navigationStyleListener = activity as? NavigationStyleListener
        navigationStyleListener?.showError(
            errorType = errorType,
            errorTitle = "Error",
            errorDescription = errorMessage
        )
    }

    /**
     * Hides the keyboard with the fragment view's token, then with the root view's token. It then
     * clears focus. requireView throws if the view is gone.
     */
    private fun closeKeyboard() {
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(requireView().windowToken, 0)
        val token = view?.rootView?.windowToken
        if (token != null && imm != null) {
            imm.hideSoftInputFromWindow(token, 0)
        }
        searchEditText.clearFocus()
        view?.clearFocus()
    }
}
