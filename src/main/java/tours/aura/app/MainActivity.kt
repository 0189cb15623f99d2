package tours.aura.app

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Null when there is no primary navigation fragment. first() throws if its child manager holds no
 * fragments.
 */
val FragmentManager.currentNavigationFragment: Fragment?
    get() = primaryNavigationFragment?.childFragmentManager?.fragments?.first()
