package tours.aura.app.ui.tour

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import tours.aura.app.R
import tours.aura.app.manager.AppLocalisation

/**
 * Lists share and report, and choosing one closes the dialog and passes its key to action.
 */
class MoreDialogFragment(val message: String, val action : (String) -> Unit) : DialogFragment() {

    /**
     * The system re-creates a shown dialog through this constructor, as after a rotation; that
     * copy has lost its action, so it closes.
     */
    constructor() : this("", {})

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val items = arrayOf(AppLocalisation.resources[R.string.share], AppLocalisation.resources[R.string.report])

            val builder = AlertDialog.Builder(it)
            builder.setTitle(AppLocalisation.resources[R.string.more])
            // The which indexes follow the order of the items array, so reordering it needs
            // matching when branches. The action gets fixed keys, not the localized labels.
            builder.setItems(items) { _, which ->
                when (which) {
                    0 -> action("share")
                    1 -> action("report")
                }
            }
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    // Method to update the status message of the dialog
    fun updateStatus(text: String) {
        (dialog as? AlertDialog)?.setMessage(text)
    }
}
