/*
 * Immutable value holding one named audio entry and its duration.
 */
package tours.aura.app.data

data class GuideAudio(

    val name: String,
    val audio: String,
    val duration: Int
)
