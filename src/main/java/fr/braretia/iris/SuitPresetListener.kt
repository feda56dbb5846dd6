/*
 * Applies a suit-order preset picked in the radio group, redraws the suit card and preview, then
 * calls changed; while the shared updating flag is set, calls do nothing.
 */
package fr.braretia.iris

import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class SuitPresetListener(
    private val updating: Ref.BooleanRef,
    private val activity: AdminActivity,
    private val changed: () -> Unit,
    private val preview: TextView,
    private val rows: LinearLayout,
    private val presets: Ref.ObjectRef<RadioGroup>,
) : (Int) -> Unit {

    override fun invoke(checked: Int) {
        if (updating.element) return     // clic simulé par le rafraîchissement
        // Any index other than 0 or 1 keeps the current order, yet the card is still redrawn and
        // changed is still called.
        when (checked) {
            0 -> activity.prefs.suitOrder = Card.FRENCH
            1 -> activity.prefs.suitOrder = Card.AMERICAN
        }
        activity.refreshSuitCard(preview, rows, updating, presets)
        changed()
    }
}
