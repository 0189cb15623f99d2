/*
 * Hosts the navigation graph behind a toolbar and a right-side drawer menu, and restyles the
 * toolbar and the content position for each destination. It also serves fragments through
 * NavigationStyleListener with a shared message overlay and loading layer. The drawer header and
 * menu follow UserManager's signed-in state, refreshed at creation, on the
 * "tours.aura.app.profile" broadcast and on language change. Activity results either send keypad
 * extras to the track screen or copy a picked image to profile.jpg and upload it. A beacon
 * detection moves the user to the track screen once per new object.
 */
package tours.aura.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.InetAddress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import tours.aura.app.data.AuraUser
import tours.aura.app.data.ContentListItem
import tours.aura.app.data.Guide
import tours.aura.app.data.GuideObject
import tours.aura.app.manager.AppAnalytics
import tours.aura.app.manager.AppLocalisation
import tours.aura.app.manager.AssetManager
import tours.aura.app.manager.BeaconLocationManager
import tours.aura.app.manager.BleBeacon
import tours.aura.app.manager.UserManager
import tours.aura.app.ui.floorplan.FloorPlanFragment
import tours.aura.app.ui.guide.GuideFragment
import tours.aura.app.ui.objects.ObjectsFragment
import tours.aura.app.ui.search.SearchFragment
import tours.aura.app.ui.tour.TourFragment
import tours.aura.app.ui.track.TrackFragment
import tours.aura.app.webservice.MemberServiceResponse
import tours.aura.app.webservice.NetworkCall
import tours.aura.app.webservice.Result
import tours.aura.app.webservice.UserWebApi

class MainActivity : AppCompatActivity(), NavigationStyleListener {

    /**
     * Set once in onCreate and read by onSupportNavigateUp, with nav_home and nav_guide as its
     * top-level destinations.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration

    private val beaconLocationManager: BeaconLocationManager = BeaconLocationManager()

    private lateinit var signInTextView: TextView
    lateinit var menuTitleView: TextView
    private lateinit var myAccountTextView: TextView
    lateinit var menuSubtitleView: TextView
    private lateinit var messageLayout: FrameLayout
    private lateinit var messageButton: Button
    private lateinit var messageOptionalButton: Button
    private lateinit var messageTextView: TextView
    private lateinit var messageTitleTextView: TextView
    private lateinit var messageIconImageView: ImageView
    private lateinit var loadingProgressBar: ContentLoadingProgressBar
    private lateinit var loadingLayout: FrameLayout
    /**
     * Run by onRequestPermissionsResult when request 1 is granted. Null means nothing extra runs.
     */
    private var bluetoothWarnUpSuccess: (() -> Unit)? = null
    private var currentBeacon: BleBeacon? = null
    /**
     * Last beacon object acted on. notifyFoundBeaconObject compares ids with it to skip repeats of
     * the same object.
     */
    private var currentBeaconObject: GuideObject? = null

    /**
     * Starts true and is replaced by checkInternetAvailable after each onStart, so readers see
     * true until the first lookup ends.
     */
    var isConnectedInternet: Boolean = true

    lateinit var mainContent: ConstraintLayout
    private lateinit var profileImageView: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Firebase must be initialised before Firebase.analytics hands out the instance stored in
        // AppAnalytics.
        FirebaseApp.initializeApp(this)
        AppAnalytics.firebaseAnalytics = Firebase.analytics

        // Window features must be requested before setContentView adds content, or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_main)

        // Init assets manager
        AssetManager.createAssetManager(applicationContext)

        // The registerReceiver overload that takes flags exists from API 26, and
        // RECEIVER_NOT_EXPORTED asks that other apps cannot reach this receiver. Both branches
        // pair with the unregisterReceiver in onDestroy.
        if(Build.VERSION.SDK_INT >= 26) {
            registerReceiver(
                profileBroadcastReceiver,
                IntentFilter("tours.aura.app.profile"),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            registerReceiver(
                profileBroadcastReceiver,
                IntentFilter("tours.aura.app.profile")
            )
        }

        // Lets content lay out behind the status bar, while FLAG_FULLSCREEN below hides the bar
        // itself.
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        val navView: NavigationView = findViewById(R.id.nav_view)
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        // The cast throws if nav_host_fragment is not a NavHostFragment. Every later
        // findNavController(R.id.nav_host_fragment) call depends on this host.
        val navController = (navHostFragment as NavHostFragment).navController

        val menuButton: ImageButton = findViewById(R.id.menu_button)
        menuTitleView = findViewById(R.id.menuTitleView)
        menuSubtitleView = findViewById(R.id.menuSubtitleView)
        signInTextView = findViewById(R.id.signInTextView)
        myAccountTextView = findViewById(R.id.myAccountTextView)

        val menuRecyclerView: RecyclerView = findViewById(R.id.menuRecyclerView)
        profileImageView = findViewById(R.id.profileImageView)

        // The picture, the name line and the account line all open ProfileActivity through
        // gotoProfile.
        profileImageView.setOnClickListener {
            gotoProfile()
        }
        signInTextView.setOnClickListener {
            gotoProfile()
        }

        myAccountTextView.setOnClickListener {
            gotoProfile()
        }

        // These are the first localised texts, which updateMenu and changeMenuForLanguage later
        // overwrite.
        menuTitleView.text = AppLocalisation.resources.get(R.string.discover)
        menuSubtitleView.text = AppLocalisation.resources.get(R.string.discover_subtitle)

        signInTextView.text = AppLocalisation.resources.get(R.string.sign_in)
        myAccountTextView.text = AppLocalisation.resources.get(R.string.create_account)

        messageLayout = findViewById(R.id.messageLayout)
        messageButton = findViewById(R.id.messageButton)
        messageTextView = findViewById(R.id.messageTextView)
        messageTitleTextView = findViewById(R.id.messageTitleTextView)
        messageIconImageView = findViewById(R.id.messageIconImageView)
        messageOptionalButton = findViewById(R.id.messageOptionalButton)
        loadingProgressBar = findViewById(R.id.contentLoadingProgress)
        loadingLayout = findViewById(R.id.loadingLayout)
        mainContent = findViewById(R.id.mainContent)

        // Downloads and history start disabled until updateMenu or changeMenuForLanguage rebuilds
        // the list from UserManager. The enabled flag only changes the row's text colour in
        // MenuListAdapter, and clicks reach navigateTo for every row. HELP and LEGAL carry
        // MenuNavigation ids instead of destination ids, and navigateTo checks for them before
        // navigating.
        val menuItems = listOf(
            MenuNavigationItem(AppLocalisation.resources.get(R.string.home), R.id.nav_home, true),
            MenuNavigationItem(
                AppLocalisation.resources.get(R.string.downloads),
                R.id.nav_downloads,
                false
            ),
            MenuNavigationItem(
                AppLocalisation.resources.get(R.string.history),
                R.id.nav_history,
                false
            ),
            MenuNavigationItem(AppLocalisation.resources.get(R.string.help), MenuNavigation.HELP.id, true),
            MenuNavigationItem(AppLocalisation.resources.get(R.string.legal), MenuNavigation.LEGAL.id, true)
        )

        menuRecyclerView.layoutManager = LinearLayoutManager(this)
        menuRecyclerView.adapter = MenuListAdapter(this, menuItems) {
            navigateTo(it)
        }

        // Top-level destinations get no Up arrow. Because the fallback returns false,
        // onSupportNavigateUp falls through to super when the controller cannot go up.
        val appBarConfigurationBuilder =
            AppBarConfiguration.Builder(setOf(R.id.nav_home, R.id.nav_guide))
                .setOpenableLayout(drawerLayout)
                .setFallbackOnNavigateUpListener { false }

        appBarConfiguration = appBarConfigurationBuilder.build()

        // Toggles the drawer on the right edge: opens it when closed and closes it when open.
        menuButton.setOnClickListener {

            if (!drawerLayout.isDrawerOpen(Gravity.RIGHT)) drawerLayout.openDrawer(Gravity.RIGHT)
            else drawerLayout.closeDrawer(Gravity.RIGHT)

        }

        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)

        // setupActionBarWithNavController shows an Up indicator on non-top-level screens. These
        // calls, and the same calls in the destination listener, keep it switched off.
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setHomeButtonEnabled(false)

        // Fills the header for a user who is already signed in when the activity is created.
        if (UserManager.getInstance(this).signedIn) {
            updateMenu(UserManager.getInstance(this).user)
        }

        // Runs on every destination change. It resets the action bar and shows the toolbar, then
        // applies per-destination styling. Home is styled at once, and all other destinations are
        // styled in a main-thread coroutine.
        navController.addOnDestinationChangedListener { controller, destination, arguments ->

            supportActionBar?.setDisplayHomeAsUpEnabled(false)
            supportActionBar?.setHomeButtonEnabled(false)
            toolbar.visibility = View.VISIBLE

            when (destination.id) {
                R.id.nav_home -> {
                    // Home forces the language to "en" and then rewrites the menu texts in it.
                    AppLocalisation.resources.currentLanguage = "en"
                    changeMenuForLanguage()
                    changeNavigationBarStyle(NavigationBarStyle.DARK, true)

                    // On home the content sits below the toolbar. Setting -1 clears topToTop, and
                    // reassigning layoutParams makes the view lay out again.
                    val params = mainContent.layoutParams as ConstraintLayout.LayoutParams
                    params.topToTop = -1
                    params.topToBottom = R.id.toolbar
                    mainContent.layoutParams = params

                    menuTitleView.text = AppLocalisation.resources.get(R.string.header_discover)
                    menuSubtitleView.visibility = View.VISIBLE
                    menuTitleView.textSize = 32f

                    // Converts 76 dp to pixels. At density 3.0 this is 228 px.
                    toolbar.layoutParams.height =
                        (76 * resources.displayMetrics.density).toInt()
                }
                else -> {

                    // Cleared at once, because the coroutine below sets a title only for history
                    // and downloads.
                    menuTitleView.text = ""

                    // Dispatchers.Main posts the block instead of running it inline, so these
                    // changes are applied after the listener returns.
                    CoroutineScope(Dispatchers.Main).launch {
                        // History and downloads get the dark bar with a localised title, and the
                        // objects filter gets the dark bar with an empty title. Search, keypad,
                        // floor plan, profile, report and beacon info hide the toolbar. Any other
                        // screen gets the transparent light bar with the title hidden.
                        when {
                            destination.id == R.id.nav_history -> {
                                changeNavigationBarStyle(NavigationBarStyle.DARK, true)
                                menuTitleView.text =
                                    AppLocalisation.resources.get(R.string.menu_history)

                            }
                            destination.id == R.id.nav_downloads -> {
                                changeNavigationBarStyle(NavigationBarStyle.DARK, true)
                                menuTitleView.text =
                                    AppLocalisation.resources.get(R.string.menu_downloads)
                            }
                            destination.id == R.id.nav_objects_filter -> {
                                changeNavigationBarStyle(NavigationBarStyle.DARK, true)
                            }
                            destination.id == R.id.nav_search -> {
                                toolbar.visibility = View.GONE
                            }
                            destination.id == R.id.nav_keypad -> {
                                toolbar.visibility = View.GONE
                            }
                            destination.id == R.id.nav_floor_plan -> {
                                toolbar.visibility = View.GONE
                            }

                            destination.id == R.id.nav_profile -> {
                                toolbar.visibility = View.GONE
                            }
                            destination.id == R.id.nav_report -> {
                                toolbar.visibility = View.GONE
                            }
                            destination.id == R.id.beaconInfoFragment -> {
                                toolbar.visibility = View.GONE
                            }
                            else -> {
                                changeNavigationBarStyle(NavigationBarStyle.LIGHT, false)
                            }
                        }

                        // Away from home, the content's top aligns with the toolbar's top, so the
                        // content starts under the toolbar instead of below it.
                        val params = mainContent.layoutParams as ConstraintLayout.LayoutParams
                        params.topToTop = R.id.toolbar
                        params.topToBottom = -1
                        mainContent.layoutParams = params

                        menuSubtitleView.visibility = View.GONE
                        // setTextSize with a float uses sp, giving 20 sp here against 32 sp on
                        // home.
                        menuTitleView.textSize = 20f

                        // Converts 60 dp to pixels. At density 2.0 this is 120 px.
                        toolbar.layoutParams.height =
                            (60 * resources.displayMetrics.density).toInt()
                    }
                }
            }
        }
    }

    /**
     * Starts ProfileActivity and closes the drawer if it is open, so the drawer is shut on return.
     */
    fun gotoProfile() {
        val profileIntent = Intent(this@MainActivity, ProfileActivity::class.java)

        startActivity(profileIntent)

        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)

        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END)
        }
    }

    /**
     * HELP opens an external page through an ACTION_VIEW intent. LEGAL opens ProfileActivity with
     * the "legal" action, which ProfileActivity maps to ProfileAction.Legal. Any other id is
     * treated as a navigation destination, and an id that is not in the graph makes navigate
     * throw.
     */
    fun navigateTo(menuItem: MenuNavigationItem) {
        if (menuItem.navId == MenuNavigation.HELP.id) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://www.tourguide.example/help")
            startActivity(intent)
        } else if (menuItem.navId == MenuNavigation.LEGAL.id) {
            val profileIntent = Intent(this@MainActivity, ProfileActivity::class.java)
            profileIntent.action = "legal"

            startActivity(profileIntent)
        } else {
            findNavController(R.id.nav_host_fragment).navigate(menuItem.navId)
        }
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)

        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END)
        }
    }

    /**
     * Navigates with arguments, as handleKeypadRequest does for the track screen, then closes the
     * drawer if it is open.
     */
    fun navigateToFragment(navId: Int, args: Bundle) {
        findNavController(R.id.nav_host_fragment).navigate(navId, args)
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)

        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END)
        }
    }

    /**
     * LIGHT makes the bar transparent with a white menu icon, and DARK uses colorPrimary with a
     * black icon. A hidden title is INVISIBLE rather than GONE, so it keeps its space in the
     * toolbar.
     */
    override fun changeNavigationBarStyle(
        style: NavigationBarStyle,
        titleVisible: Boolean
    ) {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        val menuButton: ImageButton = findViewById(R.id.menu_button)
        val menuTitleView: TextView = findViewById(R.id.menuTitleView)

        if (style == NavigationBarStyle.LIGHT) {
            menuButton.imageTintList = ColorStateList.valueOf(Color.WHITE)
            toolbar.setBackgroundColor(Color.TRANSPARENT)
        } else {
            menuButton.imageTintList = ColorStateList.valueOf(Color.BLACK)
            toolbar.setBackgroundColor(resources.getColor(R.color.colorPrimary))
        }

        if (titleVisible) {
            menuTitleView.visibility = View.VISIBLE
        } else {
            menuTitleView.visibility = View.INVISIBLE
        }
    }

    override fun changeNavigationBarTitle(title: String) {
        val menuTitleView: TextView = findViewById(R.id.menuTitleView)

        menuTitleView.text = title
    }

    /**
     * Back first closes an open drawer, and only a second press reaches the normal back handling.
     */
    override fun onBackPressed() {
        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)

        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END)
        } else {
            super.onBackPressed()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment)

        // Falls back to the Activity's own handling when the controller cannot go up.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    /**
     * Each start runs AssetManager.initAssetsDirectories off the main thread and refreshes
     * isConnectedInternet.
     */
    override fun onStart() {
        super.onStart()

        GlobalScope.launch {
            AssetManager.initAssetsDirectories()
        }

        CoroutineScope(Dispatchers.Main).launch {
            checkInternetAvailable()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with the registration in onCreate.
        unregisterReceiver(profileBroadcastReceiver)
    }

    override fun showLoading(show: Boolean) {
        loadingLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Follows the same rules as KeypadActivity.showError: type 0 forces the title "Warning", types
     * 1 and 2 use the museum icon, and only type 2 shows the second button. Here type 2 takes its
     * main button text from a fixed English string. Type 0 and other types leave the main button
     * text as it was.
     */
    override fun showError(
        type: Int,
        title: String,
        message: String,
        doneAction: (() -> Unit)?,
        optionalAction: (() -> Unit)?
    ) {

        messageLayout.visibility = View.VISIBLE
        messageOptionalButton.visibility = View.GONE

        when (type) {
            0 -> {
                messageIconImageView.setImageResource(R.drawable.ic_error)
                messageTitleTextView.text = "Warning"
            }
            1 -> {
                messageIconImageView.setImageResource(R.drawable.museum_icon)
                messageTitleTextView.text = title
                messageButton.text = AppLocalisation.resources.get(R.string.back)
            }
            2 -> {
                messageIconImageView.setImageResource(R.drawable.museum_icon)
                messageTitleTextView.text = title
                messageButton.text = "Create an Account"
                messageOptionalButton.text = AppLocalisation.resources.get(R.string.back)
                messageOptionalButton.visibility = View.VISIBLE
            }
            else -> {
                messageIconImageView.setImageResource(R.drawable.ic_error)
                messageTitleTextView.text = title
            }
        }

        messageTextView.text = message

        // Each call replaces both listeners, so only the latest actions run, and either button
        // hides the overlay after its action.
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

    /**
     * A non-null user shows the full name, "My Account" and the picture when a URL exists. A null
     * user restores the sign-in texts and the default icon. The downloads and history flags come
     * from UserManager.signedIn, not from the user argument.
     */
    fun updateMenu(user: AuraUser?) {
        if (user != null) {
            signInTextView.text = user.name + " " + user.lastName
            myAccountTextView.text = "My Account"
            if (user.profilePictureUrl != null) {
                showProfilePicture(user.profilePictureUrl!!, this)
            }
        } else {
            signInTextView.text = "Sign in"
            myAccountTextView.text = "or create a account"
            profileImageView.setImageResource(R.drawable.ic_person)
        }

        val isSignedIn = UserManager.getInstance(this).signedIn

        val menuRecyclerView: RecyclerView = findViewById(R.id.menuRecyclerView)

        val menuItems = listOf(
            MenuNavigationItem(AppLocalisation.resources.get(R.string.home), R.id.nav_home, true),
            MenuNavigationItem(
                AppLocalisation.resources.get(R.string.downloads),
                R.id.nav_downloads,
                isSignedIn
            ),
            MenuNavigationItem(
                AppLocalisation.resources.get(R.string.history),
                R.id.nav_history,
                isSignedIn
            ),
            MenuNavigationItem(AppLocalisation.resources.get(R.string.help), MenuNavigation.HELP.id, true),
            MenuNavigationItem(AppLocalisation.resources.get(R.string.legal), MenuNavigation.LEGAL.id, true)
        )

        (menuRecyclerView.adapter as? MenuListAdapter)?.itemList = menuItems

        // notifyDataSetChanged rebinds every row, which applies the new titles and colours.
        when (menuRecyclerView.adapter) {
            is MenuListAdapter -> (menuRecyclerView.adapter as? MenuListAdapter)?.notifyDataSetChanged()
        }
    }

    /**
     * Picasso loads the image into the view first. On success the loaded bitmap is wrapped in a
     * circular RoundedBitmapDrawable. On failure nothing changes, so the view keeps its previous
     * image.
     */
    private fun showProfilePicture(picture: String, context: MainActivity) {
        val picasso = Picasso.get().load(picture)

        picasso.into(profileImageView, object : Callback {
            override fun onSuccess() {
                val imageBitmap = (profileImageView.drawable as BitmapDrawable).bitmap
                val imageDrawable: RoundedBitmapDrawable =
                    RoundedBitmapDrawableFactory.create(context.resources, imageBitmap)
                imageDrawable.isCircular = true
                imageDrawable.cornerRadius = 140f
                profileImageView.setImageDrawable(imageDrawable)
            }

            override fun onError(e: Exception?) {

            }
        })
    }

    /**
     * Only RESULT_OK results are handled. KEYPAD_SEARCH goes to the track screen, and any other
     * request code is treated as a picked image.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == KEYPAD_SEARCH) {
                handleKeypadRequest(data)
            } else {
                handleImageRequest(data)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {    // Check which request we're responding to
        // Success needs exactly one granted result. For example, [GRANTED] passes, while an empty
        // array from a cancelled request, or two granted results, both lead to the dialog.
        if (requestCode == 1) {
            // Make sure the request was successful
            if (grantResults contentEquals intArrayOf(PackageManager.PERMISSION_GRANTED)) {
                Log.d("ScanDevices", "onRequestPermissionsResult(PERMISSION_GRANTED)")
                bluetoothWarnUpSuccess?.invoke()
            } else {
                Log.d("ScanDevices", "onRequestPermissionsResult(not PERMISSION_GRANTED)")
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Functionality limited")
                builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons.  Please go to Settings -> Applications -> Permissions and grant location access to this app.")
                builder.setPositiveButton(android.R.string.ok, null)
                builder.setOnDismissListener { }
                builder.show()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun handleKeypadRequest(data: Intent?) {
        // The keypad's result extras become the track screen's arguments. With no data or no
        // extras, nothing navigates.
        data?.extras?.let { navigateToFragment(R.id.nav_track, it) }
    }

    /**
     * Only a result that carries a content Uri is copied and uploaded.
     */
    private fun handleImageRequest(responseData: Intent?) {
        val uri = responseData?.data

        if (uri != null) {
            val newFileLocation = writeFileContent(uri)
            uploadFile(newFileLocation)
        }
    }

    /**
     * Copies the Uri's content into profile.jpg in the app's external files directory, 1024 bytes
     * at a time, replacing any earlier copy. Returns that path, or null when the resolver gives no
     * stream.
     */
    private fun writeFileContent(uri: Uri): String? {
        val fileInputStream = contentResolver.openInputStream(uri)

        var realPath: String? = null

        if (fileInputStream != null) {
            val externalFilesDir = getExternalFilesDir(null)
            if (externalFilesDir != null) {
                realPath = externalFilesDir.path + File.separator + "profile.jpg"
            }

            val output: OutputStream = FileOutputStream(realPath)

            val buffer = ByteArray(1024)

            var size: Int

            // read returns -1 at the end of the stream, which ends the loop, and size holds the
            // byte count of each chunk.
            while (fileInputStream.read(buffer).also { size = it } > 0) {
                output.write(buffer, 0, size)
            }

            output.flush()
            output.close()
        }

        return realPath
    }

    /**
     * Sends the file as multipart part "file" with type image/jpeg. The observer is tied to this
     * activity's lifecycle: it shows the loading layer for LOADING, hides it for SUCCESS and
     * ERROR, and on success shows the returned picture URL. A null path sends nothing.
     */
    private fun uploadFile(path: String?) {
        if (path != null) {
            val file = File(path)

            val apiService = UserWebApi.create(this@MainActivity)

            val requestFile = file.asRequestBody("image/jpeg".toMediaTypeOrNull())

            val body =
                MultipartBody.Part.createFormData("file", file.name, requestFile)

            val networkCall = NetworkCall<MemberServiceResponse>()

            networkCall.makeCall(apiService.uploadPicture(body)).observe(this, {

                if (it.status == Result.Status.SUCCESS) {
                    showLoading(false)

                    val response = it.data

                    response?.picture?.let { picture -> showProfilePicture(picture, this) }
                } else if (it.status == Result.Status.LOADING) {
                    showLoading(true)
                } else if (it.status == Result.Status.ERROR) {
                    showLoading(false)
                }
            })
        }
    }

    /**
     * Looks up the backend host on the IO dispatcher, reading it from the "aura.backend.host"
     * system property with a built-in fallback. A lookup that completes gives true and any
     * exception gives false, and the result is stored once the caller resumes.
     */
    suspend fun checkInternetAvailable() {

        isConnectedInternet = withContext(Dispatchers.IO) {
            async {
                try {
                    val ipAddr =
                        InetAddress.getByName(System.getProperty("aura.backend.host", "mobile-backend.example"))
                    return@async !ipAddr.equals("")

                } catch (e: Exception) {
                    return@async false
                }
            }.await()
        }

    }

    fun notifyFoundBeaconObject(foundObject: GuideObject, fromGuide: Guide) {
        // ?: binds tighter than !=, so having no previous object compares as 0. Example: a first
        // object with id 7 acts, a second report of 7 is ignored, and id 9 acts again.
        if (currentBeaconObject?.id ?: 0 != foundObject.id) {

            // When the track screen is already showing, it gets an in-place notification instead
            // of a new navigation.
            val fragment = supportFragmentManager.currentNavigationFragment
            if (fragment is TrackFragment) {
                currentBeaconObject = foundObject
                fragment.showBeaconNotification(foundObject)
            } else {

                val navController = findNavController(R.id.nav_host_fragment)

                // guideId and refererId both carry the guide's id, and the item is typed "object".
                val args = bundleOf(
                    "TrackItem" to ContentListItem(foundObject.id, "object", 0),
                    "objectName" to foundObject.name,
                    "guideId" to fromGuide.id,
                    "referer" to "main",
                    "refererId" to fromGuide.id
                )

                // Each source screen has its own action to nav_track. On any other screen nothing
                // happens and currentBeaconObject stays unchanged, so a later report of the same
                // object is tried again.
                if (supportFragmentManager.currentNavigationFragment is ObjectsFragment) {
                    currentBeaconObject = foundObject
                    navController.navigate(R.id.action_nav_objects_to_nav_track, args)
                } else if (supportFragmentManager.currentNavigationFragment is TourFragment) {
                    currentBeaconObject = foundObject
                    navController.navigate(R.id.action_nav_tour_to_nav_track, args)
                } else if (supportFragmentManager.currentNavigationFragment is GuideFragment) {
                    currentBeaconObject = foundObject
                    navController.navigate(R.id.action_nav_guide_to_nav_track, args)
                } else if (supportFragmentManager.currentNavigationFragment is SearchFragment) {
                    currentBeaconObject = foundObject
                    navController.navigate(R.id.action_nav_search_to_nav_track, args)
                } else if (supportFragmentManager.currentNavigationFragment is FloorPlanFragment) {
                    currentBeaconObject = foundObject
                    navController.navigate(R.id.action_nav_floor_plan_to_nav_track, args)
                }
            }
        }
    }

    /**
     * Created with the activity, so it exists before onCreate registers it. Each broadcast
     * re-reads the user from UserManager and refreshes the menu on the main thread.
     */
    val profileBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            CoroutineScope(Dispatchers.Main).async {
                val user = UserManager.getInstance(this@MainActivity).user

                updateMenu(user)
            }
        }
    }

    companion object {
        /**
         * Request code that onActivityResult uses to tell keypad results from image picks.
         */
        val KEYPAD_SEARCH = 1024
    }

    /**
     * Re-reads the localised header and menu texts after a language switch. A signed-in user's
     * name and account line are left as they are.
     */
    fun changeMenuForLanguage() {
        val isSignedIn = UserManager.getInstance(this).signedIn

        menuTitleView.text = AppLocalisation.resources.get(R.string.discover)
        menuSubtitleView.text = AppLocalisation.resources.get(R.string.discover_subtitle)

        if (!isSignedIn) {
            signInTextView.text = AppLocalisation.resources.get(R.string.sign_in)
            myAccountTextView.text = AppLocalisation.resources.get(R.string.create_account)
        }

        val menuRecyclerView: RecyclerView = findViewById(R.id.menuRecyclerView)

        val menuItems = listOf(
            MenuNavigationItem(AppLocalisation.resources.get(R.string.home), R.id.nav_home, true),
            MenuNavigationItem(
                AppLocalisation.resources.get(R.string.downloads),
                R.id.nav_downloads,
                isSignedIn
            ),
            MenuNavigationItem(
                AppLocalisation.resources.get(R.string.history),
                R.id.nav_history,
                isSignedIn
            ),
            MenuNavigationItem(AppLocalisation.resources.get(R.string.help), MenuNavigation.HELP.id, true),
            MenuNavigationItem(AppLocalisation.resources.get(R.string.legal), MenuNavigation.LEGAL.id, true)
        )

        (menuRecyclerView.adapter as? MenuListAdapter)?.itemList = menuItems

        when (menuRecyclerView.adapter) {
            is MenuListAdapter -> (menuRecyclerView.adapter as? MenuListAdapter)?.notifyDataSetChanged()
        }
    }
}

/**
 * Takes the first child fragment of the primary navigation fragment. It is null when there is no
 * primary navigation fragment, and first() throws if that fragment's manager holds no fragments.
 */
val FragmentManager.currentNavigationFragment: Fragment?
    get() = primaryNavigationFragment?.childFragmentManager?.fragments?.first()
