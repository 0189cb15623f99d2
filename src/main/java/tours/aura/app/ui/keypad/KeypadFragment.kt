/*
 * Runs the code-entry screen for one guide: the keyboard's search action sends the typed code to
 * KeypadViewModel, and resultObserver reacts to the published outcome. onCreateView reads guideId,
 * loads the guide into the cached guide field and attaches resultObserver. onStop removes the
 * result observers and hides the keyboard, and onStart adds resultObserver back and shows the
 * keyboard. The host activity decides routing: MainActivity goes through the navigation
 * controller, while KeypadActivity opens objects and shows errors itself.
 */
package tours.aura.app.ui.keypad

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.fragment.app.Fragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import tours.aura.app.KeypadActivity
import tours.aura.app.MainActivity
import tours.aura.app.NavigationStyleListener
import tours.aura.app.R
import tours.aura.app.data.ContentListItem
import tours.aura.app.data.Guide
import tours.aura.app.manager.AppAnalytics
import tours.aura.app.manager.AppLocalisation

class KeypadFragment : Fragment() {

    /**
     * Stays 0 when there are no arguments, because Bundle.getInt returns 0 for a missing key.
     */
    var guideId: Int = 0
    /**
     * Null until the view model's guide LiveData emits; a search made before then always gives an
     * empty result.
     */
    var guide: Guide? = null

    private lateinit var viewModel: KeypadViewModel
    lateinit var searchLabel: TextView
    lateinit var keypadEditText: EditText
    lateinit var infoLabel: TextView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        arguments?.let {
            guideId = it.getInt("guideId")
        }

        val root = inflater.inflate(R.layout.keypad_fragment, container, false)

        viewModel = ViewModelProvider(this).get(KeypadViewModel::class.java)

        keypadEditText = root.findViewById(R.id.keypadEditText)
        searchLabel = root.findViewById(R.id.keypadHeaderTextView)
        infoLabel = root.findViewById(R.id.keypadInfoTextView)

        searchLabel.text = AppLocalisation.resources.get(R.string.find_an_exhibit)
        infoLabel.text = AppLocalisation.resources.get(R.string.keypad_description)
        keypadEditText.hint = AppLocalisation.resources.get(R.string.enter_code)

        // Only the search action starts a lookup, and returning false leaves the event unconsumed
        // for the editor's default handling.
        keypadEditText.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val text: String = v.getText().toString()
                search(text)
            }
            return@OnEditorActionListener false
        })

        viewModel.guide.observe(viewLifecycleOwner) { it: Guide? -> guide = it }
        viewModel.getGuide(guideId)

        // This registers the same observer instance with the same owner that onStart uses again,
        // so LiveData ignores the repeat call on the first start.
        viewModel.results.observe(viewLifecycleOwner, resultObserver)

        AppAnalytics.sendView(this, "Keypad")

        return root
    }

    override fun onStart() {
        super.onStart()

        keypadEditText.requestFocus()
        // Result updates are handled again; onStop removed the observer.
        viewModel.results.observe(viewLifecycleOwner, resultObserver)

        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(keypadEditText, InputMethodManager.SHOW_IMPLICIT)
    }

    override fun onStop() {
        super.onStop()
        // This removes every observer tied to the view's lifecycle owner, not just resultObserver.
        viewModel.results.removeObservers(viewLifecycleOwner)
        closeKeyboard()
    }

    fun search(text: String) {
        viewModel.searchKeypad(guide, text)

        context?.let {
            // The code is logged for every search, whether or not it matches.
            AppAnalytics.sendKeypad(it, guideId, text, guide?.name ?: "")
        }
    }

    /**
     * Kept as a property so the same instance can be removed in onStop and added again in onStart.
     */
    val resultObserver: Observer<KeypadResult> = Observer { result ->
        when (result.status) {
            SearchStatus.empty -> {
                // Once the host dismisses the error, focus returns to the input so another code
                // can be typed.
                showError(0, AppLocalisation.resources.get(R.string.cant_find_exhibit)) {
                    keypadEditText.requestFocus()
                }
            }
            SearchStatus.found -> {
                // A found result without an object does nothing.
                result.guideObject?.let{ guideObject ->
                    CoroutineScope(Dispatchers.Main).launch {
                        // These keys are what the track screen or KeypadActivity receives; the
                        // object is wrapped as a ContentListItem of type "object".
                        val bundle = bundleOf(
                            "TrackItem" to ContentListItem(
                                guideObject.id,
                                "object",
                                0
                            ),
                            "objectName" to guideObject.name,
                            "guideId" to guideId,
                            "referer" to "keypad"
                        )

                        val context = activity

                        if (context is MainActivity) {
                            findNavController().navigate(
                                R.id.action_nav_keypad_to_nav_track,
                                bundle
                            )

                            // Switching to clear empties the input. It also stops LiveData from
                            // delivering the stale found value again, which would navigate a
                            // second time when the observer re-attaches on return.
                            viewModel.results.value =
                                KeypadResult(SearchStatus.clear, null)
                        } else if (context is KeypadActivity) {
                            // On this path the result is not reset to clear.
                            context.gotoObject(bundle)
                        }
                    }
                }
            }
            SearchStatus.clear -> {
                keypadEditText.setText("")
            }

        }
    }

    /**
     * If the host is neither kind of activity, nothing is shown and doneAction never runs.
     */
    fun showError(
        errorType: Int = 0,
        errorMessage: String,
        doneAction: (() -> Unit)? = null
    ) {
        val parent = activity
        if (parent is NavigationStyleListener) {
            parent.showError(
                errorType,
                AppLocalisation.resources.get(R.string.sorry),
                errorMessage,
                doneAction
            )
        } else if (parent is KeypadActivity) {
            // KeypadActivity gets only the message; errorType and the title are not passed on.
            parent.showNotFound(errorMessage, doneAction)
        }
    }

    /**
     * Forces the keyboard to close, used when navigating away from this page.
     */
    private fun closeKeyboard() {
        // The safe cast yields null rather than throwing when there is no context. The keyboard is
        // hidden only when both the manager and a window token exist, but focus is cleared in
        // every case.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

        val windowToken = view?.rootView?.windowToken

        if (windowToken != null && imm != null) {
            imm.hideSoftInputFromWindow(windowToken, 0)
        }

        keypadEditText.clearFocus()
        view?.clearFocus()
    }
}
