/*
 * Shows a non-cancellable-by-layout modal dialog with a message and a horizontal progress bar for
 * tour asset downloads, whose cancel button asks the download manager to stop. The caller supplies
 * the first message, shows the fragment, then calls updateStatus to replace the message and move
 * the bar. The bar exists only after onCreateDialog has run.
 */
package tours.aura.app.ui.tour

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import tours.aura.app.R
import tours.aura.app.manager.AppLocalisation
import tours.aura.app.manager.AuraDownloadManager

class DownloadProgressDialogFragment(val message: String) : DialogFragment() {

    /**
     * The system re-creates a shown dialog through this constructor, as after a rotation; that
     * copy has lost its caller, so it closes.
     */
    constructor() : this("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null bundle only comes with a system restore, so a freshly shown dialog stays
        // open.
        if (savedInstanceState != null) dismiss()
    }

    /**
     * Set in onCreateDialog; calling updateStatus before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var progressBar: ProgressBar

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let { activity ->
            // Create a horizontal ProgressBar
            progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                isIndeterminate = false
                progress = 0
                // updateStatus therefore takes a percentage: progress 45 fills 45% of the bar, and
                // ProgressBar clamps values outside 0 to 100.
                max = 100 // Maximum progress value
            }

            val builder = AlertDialog.Builder(activity)
            builder.setTitle("Tour Assets")
            builder.setMessage(message)
                .setNegativeButton(AppLocalisation.resources[R.string.cancel]) { _, _ ->
                    context?.let {
                        // This only requests cancellation; the AlertDialog button also dismisses
                        // the dialog itself.
                        AuraDownloadManager.getInstance(it).cancelDownload()
                    }
                }

            // Set up the progress bar layout
            val layout = FrameLayout(activity).apply {
                addView(progressBar)
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                // These margins are raw pixels, not dp.
                params.marginStart = 60
                params.marginEnd = 60
                params.gravity = Gravity.CENTER
                progressBar.layoutParams = params
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }

            builder.setView(layout)
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    // Method to update the progress and status
    fun updateStatus(text: String, progress: Int) {
        (dialog as? AlertDialog)?.setMessage(text)

        // Update the progress bar
        progressBar.progress = progress
    }
}
