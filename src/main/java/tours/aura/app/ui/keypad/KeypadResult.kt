/*
 * Pairs a status with the matched object, set only for found results.
 */
package tours.aura.app.ui.keypad

import tours.aura.app.data.GuideObject

data class KeypadResult(val status: SearchStatus, val guideObject: GuideObject?)
