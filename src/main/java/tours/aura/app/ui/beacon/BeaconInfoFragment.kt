/*
 * Shows a welcome screen for one museum: its image as the background, localized beacon
 * instructions and a button that leaves the screen. The museum name and image arrive as fragment
 * arguments under the keys "museumName" and "museumImage". onCreate stores them, and onCreateView
 * reads them again, defaulting to an empty string, before filling the views. The continue button
 * pops the navigation back stack, or finishes the hosting activity when the stack is empty.
 */
package tours.aura.app.ui.beacon

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import tours.aura.app.R
import tours.aura.app.manager.AppLocalisation
import tours.aura.app.manager.AssetManager

/**
 * A simple [Fragment] subclass.
 * Use the [BeaconInfoFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class BeaconInfoFragment : Fragment() {
    /**
     * These views are assigned in onCreateView, so reading them before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var doneButton: AppCompatButton
    lateinit var bgImageView: ImageView
    lateinit var beaconTextView: TextView
    lateinit var beaconBelowTextView: TextView
    lateinit var titleTextView: TextView
    private var museumName: String? = null
    private var museumImage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are null when the fragment is built without newInstance or a navigation
        // bundle, and then both fields stay null here.
        arguments?.let {
            museumName = it.getString(ARG_MUSEUM_NAME)
            museumImage = it.getString(ARG_MUSEUM_IMAGE)
        }
    }

    private fun closeFragment() {
        // popBackStack returns false when this destination is the only entry left.
        val success = findNavController().popBackStack()
        if (!success) {
            // nothing left to pop, close the hosting activity
            activity?.finish()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_beacon_info, container, false)
        doneButton = view.findViewById(R.id.beaconDoneButton)
        titleTextView = view.findViewById(R.id.beaconTitleTextView)
        bgImageView = view.findViewById(R.id.beaconBackgroundImageView)
        beaconTextView = view.findViewById(R.id.beaconOpenTextView)
        beaconBelowTextView = view.findViewById(R.id.beacon_below_text)
        doneButton.setOnClickListener {
            closeFragment()
        }
        // This reads the same keys as onCreate, because the constants hold these same literals,
        // and turns a missing value into an empty string so the fields are never null after this
        // point.
        museumName = arguments?.getString("museumName") ?: ""
        museumImage = arguments?.getString("museumImage") ?: ""
        // The localized welcome_to text is used as a format pattern with the museum name filling
        // its placeholder; for example, a pattern "Welcome to %s" with the name "Harbour Museum"
        // gives "Welcome to Harbour Museum".
        titleTextView.text = String.format(AppLocalisation.resources.get(R.string.welcome_to), museumName)

        // The context is null only while the fragment is detached, and in that case no background
        // image is loaded.
        context?.let{
            AssetManager.loadImage(it,museumImage,bgImageView)
        }

        beaconBelowTextView.text = AppLocalisation.resources.get(R.string.bluetooth_beacon_below_text)
        doneButton.text = AppLocalisation.resources.get(R.string.continue_text)

        // This builds HTML with the two text parts in white and the beacon term in blue between
        // them; the spaces inside the font tags keep the three pieces from running together.
        val infoText = "<font color='#FFFFFF'>" + AppLocalisation.resources.get(R.string.beacon_part_1) + " </font><font color='#0077FF'>" + AppLocalisation.resources.get(R.string.bluetooth_beacon) + "</font><font color='#FFFFFF'> " + AppLocalisation.resources.get(R.string.beacon_part_2) + "</font>"

        // API 24 and above need the flags overload, and older releases only offer the
        // single-argument form.
        val result: Spanned = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(infoText, Html.FROM_HTML_MODE_COMPACT)
        } else {
            Html.fromHtml(infoText)
        }
        beaconTextView.setText(result)
        return view
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param museum Museum name.
         * @param museumImage Museum image.
         * @return A new instance of fragment BeaconInfoFragment.
         */
        @JvmStatic
        fun newInstance(museum: String, museumImage: String) =
            BeaconInfoFragment().apply {
                // These are the keys that onCreate reads back.
                arguments = Bundle().apply {
                    putString(ARG_MUSEUM_NAME, museum)
                    putString(ARG_MUSEUM_IMAGE, museumImage)
                }
            }

    }
}

/**
 * The value equals the literal key that onCreateView reads, so both lookups find the same
 * argument.
 */
private const val ARG_MUSEUM_NAME = "museumName"

private const val ARG_MUSEUM_IMAGE = "museumImage"
