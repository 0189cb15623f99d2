/*
 * Runs the discover screen. It lists museums from DiscoverViewModel's home result, reports loading
 * state to the activity's NavigationStyleListener, and opens either a search screen or a museum
 * guide. The home observer stores the search trends and placeholder, and the search button later
 * forwards them. Tapping a museum that is not on display shows a "coming soon" message that
 * differs by sign-in state. A museum on display with more than one language first asks the user to
 * pick a language.
 */
package tours.aura.app.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import tours.aura.app.MainActivity
import tours.aura.app.NavigationStyleListener
import tours.aura.app.R
import tours.aura.app.data.MuseumItem
import tours.aura.app.data.MuseumLanguage
import tours.aura.app.manager.AppAnalytics
import tours.aura.app.manager.AppLocalisation
import tours.aura.app.manager.UserManager
import tours.aura.app.webservice.Result

class DiscoverFragment : Fragment() {
    private lateinit var discoverViewModel: DiscoverViewModel
    lateinit var adapter: DiscoverItemAdapter
    lateinit var recyclerView: RecyclerView
    lateinit var searchButton: Button
    /**
     * Both fields stay at null and "" until the first successful home result, and the search
     * button sends whatever they hold at that moment.
     */
    var searchTrends: List<String>? = null
    var searchPlaceholder: String = ""

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        discoverViewModel = ViewModelProvider(this).get(DiscoverViewModel::class.java)
        // Inflate the layout for this fragment

        val root =  inflater.inflate(R.layout.fragment_discover, container, false)

        this.searchButton = root.findViewById(R.id.searchAuraButton)

        AppAnalytics.sendView(this, "Discover")



        val selectGuideCallback: (MuseumItem) -> Unit = {
            if (it.onDisplay) {
                if (it.languages.size > 1) {
                    showLanguageSelection(it.languages) { language->
                        (this.activity as? MainActivity)?.let { activity->
                            activity.changeMenuForLanguage()
                        }
                        // The copy swaps in the chosen language's guideId as the museum id and
                        // keeps the other fields, so gotoMuseum opens that language's guide.
                        gotoMuseum(it.copy(id = language.guideId))
                    }
                } else {
                    gotoMuseum(it)
                }
            } else {
                (this.activity as? MainActivity)?.let { activity->
                    val userManager = UserManager.getInstance(activity)
                    if (userManager.signedIn) {
                        activity.showError(1, AppLocalisation.resources.get(R.string.coming_soon), AppLocalisation.resources.get(R.string.we_will_let_you_know))
                    } else {
                        // Signed-out users get a variant whose action opens the profile screen.
                        activity.showError(2, AppLocalisation.resources.get(R.string.coming_soon), AppLocalisation.resources.get(R.string.sign_up_we_will_let_you_know), {activity.gotoProfile()}, null)
                    }
                }
            }
        }

        this.context?.let {
            // The adapter starts with no data, and adapter.load fills it when the home result
            // succeeds.
            this.adapter = DiscoverItemAdapter(it, null, selectGuideCallback)
        }
        this.recyclerView = root.findViewById(R.id.home_recycleView)
        this.recyclerView.layoutManager = LinearLayoutManager(this.context)
        this.recyclerView.adapter = this.adapter

        val navigationStyleListener = this.activity as? NavigationStyleListener
        this.activity?.let {
            discoverViewModel.home.observe(viewLifecycleOwner, Observer { result ->
                if (result.status == Result.Status.SUCCESS) {
                    navigationStyleListener?.showLoading(false)
                    this.searchTrends = result.data?.searchTrends?.toList()
                    this.searchPlaceholder = result.data?.searchPlaceHolder ?: ""
                    // With an empty placeholder, the button keeps the text it has from the layout.
                    if (searchPlaceholder.length > 0) {
                        this.searchButton.text = String.format(AppLocalisation.resources.get(R.string.try_format), searchPlaceholder)
                    }
                    result.data?.items?.let { museums ->
                        if (result.fromNetwork) {
                            result.data?.let { home ->
                                this@DiscoverFragment.discoverViewModel.repository.save(
                                    home
                                )
                            }
                        }
                        // Museums are loaded only when the result carries an items list; a success
                        // without items still updates the search fields.
                        adapter.load(museums)
                    }
                } else if (result.status == Result.Status.LOADING) {
                    navigationStyleListener?.showLoading(true)
                } else if (result.status == Result.Status.ERROR) {
                    // An error only hides the loading indicator, and the list keeps whatever it
                    // showed before.
                    navigationStyleListener?.showLoading(false)
                }
            })
        }

        this.searchButton.setOnClickListener {
            val bundle = bundleOf(
                    "referer" to "main",
                    "guideId" to 0,
                    "searchPlaceholder" to searchPlaceholder,
                    "searchTrends" to searchTrends
            )
            findNavController().navigate(R.id.action_nav_home_to_searchFragment, bundle)
        }

        return root
    }

    private fun gotoMuseum(it: MuseumItem) {
        // If the fragment's view is already gone, the controller is null and the navigation is
        // silently skipped.
        val controller = this.view?.findNavController()
        val bundle = bundleOf(
                "guideId" to it.id,
                "guideImage" to it.picture,
                "guideName" to it.name,
                "hasBeacon" to it.hasBeacons
        )
        controller?.navigate(R.id.action_nav_home_to_nav_guide, bundle)
    }

    fun showLanguageSelection(languages: List<MuseumLanguage>, gotoGuide: (MuseumLanguage) -> Unit) {
        val languageCodes = languages.map { it.language }
        // The builder is null when the fragment has no activity, so the ?. chain below shows no
        // dialog.
        val builder = this.activity?.let {
            AlertDialog.Builder(
                    it
            )
        }
        val languageListArray = languageCodes.map {AppLocalisation.resources.nameOfLanguage(it)}.toTypedArray()
        // Both arrays are mapped from languages in the same order, so the tapped index matches all
        // three. For example, which = 1 sets the app language to languages[1].language and opens
        // languages[1].
        val languageCodesArray = languageCodes.toTypedArray()

        // Set the dialog title
        builder?.setTitle(AppLocalisation.resources.get(R.string.choose_language))

                // Picking a language switches the app language and opens that guide
                ?.setItems(languageListArray) { dialog, which ->
                    AppLocalisation.resources.currentLanguage = languageCodesArray[which]
                    // The app language is changed before the callback runs, so
                    // changeMenuForLanguage and the guide screen both see the new language.
                    gotoGuide(languages[which])
                }

        builder?.create()?.show()
    }
}
