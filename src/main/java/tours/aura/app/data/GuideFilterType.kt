/*
 * Names the three kinds a guide filter can have, each built with a title string.
 */
package tours.aura.app.data

enum class GuideFilterType(title: String) {
    Tags("Tags"),
    Rooms("Rooms"),
    Collections("Collections")
}
