package tours.aura.app.ui.track

import tours.aura.app.R

/**
 * The audio route; resId is the icon of the ear/speaker button.
 */
enum class SpeakerType(val resId: Int) {
    SpeakerPhone(R.drawable.ic_speaker),
    HeadPhone(R.drawable.ic_speaker),
    Earphone(R.drawable.ic_ear)
}
