/*
 * Empty view model that the fragment obtains through ViewModelProvider.
 */
package tours.aura.app.ui.profile

import androidx.lifecycle.ViewModel

class ProfileWebViewModel : ViewModel()
