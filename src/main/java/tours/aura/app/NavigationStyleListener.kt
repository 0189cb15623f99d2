package tours.aura.app

interface NavigationStyleListener {
    fun changeNavigationBarTitle(title: String)
    fun changeNavigationBarStyle(style: NavigationBarStyle, titleVisible: Boolean)
    /**
     * Unlike KeypadActivity.showError, errorType has no default here and doneAction defaults to null.
     */
    fun showError(errorType: Int, errorTitle: String = "Warning", errorDescription: String, doneAction: (() -> Unit)? = null, optionalAction: (() -> Unit)? = null)
    fun showLoading(show: Boolean)
}
