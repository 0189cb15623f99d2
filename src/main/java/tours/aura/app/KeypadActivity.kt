/*
 * Runs a fullscreen keypad screen around the fragment tagged "keypad", handing it the guide id
 * from the launch intent and asking for the soft keyboard on each start. gotoObject ends the
 * screen with a given bundle as an OK result. showError and hideError drive a message overlay.
 * showNotFound keeps at most one auto-hide timer in hideJob, so the latest message decides when
 * the overlay closes.
 */
package tours.aura.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import tours.aura.app.manager.AppLocalisation
import tours.aura.app.ui.keypad.KeypadFragment

class KeypadActivity : AppCompatActivity() {
    private lateinit var messageLayout: FrameLayout
    private lateinit var messageButton: Button
    private lateinit var messageTextView: TextView
    private lateinit var messageTitleTextView: TextView
    private lateinit var messageIconImageView: ImageView
    private lateinit var messageOptionalButton: Button
    /**
     * Timer of the last showNotFound call, kept so a newer call can cancel it.
     */
    private var hideJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_keypad)

        messageLayout = findViewById(R.id.messageLayout)
        messageButton = findViewById(R.id.messageButton)
        messageTextView = findViewById(R.id.messageTextView)
        messageTitleTextView = findViewById(R.id.messageTitleTextView)
        messageIconImageView = findViewById(R.id.messageIconImageView)
        messageOptionalButton = findViewById(R.id.messageOptionalButton)

        // A missing extra gives 0, and the value reaches the fragment only if the tagged fragment
        // exists and is a KeypadFragment.
        val guideId = intent.getIntExtra("guideId", 0)
        val fragment = supportFragmentManager.findFragmentByTag("keypad")
        (fragment as? KeypadFragment)?.guideId = guideId

        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onStart() {
        super.onStart()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        val fragment = supportFragmentManager.findFragmentByTag("keypad") as? KeypadFragment
        if (fragment != null) {
            imm!!.showSoftInput(fragment.keypadEditText, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * The bundle becomes the result's extras, and setResult must come before finish for the result
     * to be delivered.
     */
    fun gotoObject(bundle: Bundle) {
        val intent = Intent().apply {
            putExtras(bundle)
        }
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Shows type 0, so the title is always "Warning", and hides the overlay 4000 ms later.
     * Example: calls at 0 s and 3 s cancel the first timer, so the overlay closes at 7 s.
     */
    fun showNotFound(message: String, doneAction: (() -> Unit)?) {
        // A newer message restarts the timer, which ends with the activity.
        hideJob?.cancel()
        hideJob = lifecycleScope.launch {
            showError(message = message, doneAction = doneAction)
            delay(4000)
            hideError()
        }
    }

    /**
     * Type 0 ignores title. Types 1 and 2 use the museum icon with the title, and only type 2
     * shows the second button. Other types use the error icon. Type 0 and other types leave the
     * main button's text as it was.
     */
    fun showError(type: Int = 0, title: String = "Warning", message: String, doneAction: (() -> Unit)?, optionalAction: (() -> Unit)? = null) {
        messageLayout.visibility = View.VISIBLE
        messageOptionalButton.visibility = View.GONE
        when (type) {
            0 -> {
                messageTitleTextView.text = "Warning"
                messageIconImageView.setImageResource(R.drawable.ic_error)
            }
            1 -> {
                messageTitleTextView.text = title
                messageIconImageView.setImageResource(R.drawable.museum_icon)
                messageButton.text = AppLocalisation.resources.get(R.string.back)
            }
            2 -> {
                messageTitleTextView.text = title
                messageIconImageView.setImageResource(R.drawable.museum_icon)
                messageButton.text = AppLocalisation.resources.get(R.string.create_account)
                messageOptionalButton.text = AppLocalisation.resources.get(R.string.back)
                messageOptionalButton.visibility = View.VISIBLE
            }
            else -> {
                messageIconImageView.setImageResource(R.drawable.ic_error)
                messageTitleTextView.text = title
            }
        }
        messageTextView.text = message
        // Each call replaces both listeners, and either button runs its action and then hides the
        // overlay.
        messageButton.setOnClickListener {
            doneAction?.invoke()
            hideError()
        }
        messageOptionalButton.setOnClickListener {
            optionalAction?.invoke()
            hideError()
        }
    }

    fun hideError() {
        messageLayout.visibility = View.GONE
    }
}
