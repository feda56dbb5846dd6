/*
 * Saves the print switch and shows or hides the print settings box, then gives the contact card
 * the same visibility so both appear or vanish together.
 */
package fr.braretia.iris

import android.view.View
import android.widget.LinearLayout

internal class PrintEnabledSetter(
    private val activity: AdminActivity,
    private val printBox: LinearLayout,
    private val contactCard: LinearLayout,
) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        activity.prefs.printEnabled = enabled
        printBox.visibility = if (enabled) View.VISIBLE else View.GONE
        contactCard.visibility = printBox.visibility    // le bloc réapparaît entier
        // Only printing turned on, in armed mode, with a non-IPP printer calls
        // Printing.askOverlayOnce, and its follow-up is empty; turning printing off never triggers
        // it.
        if (enabled && activity.prefs.mode == Prefs.MODE_ARMED
                && activity.prefs.printer != Prefs.PRINTER_IPP)
            Printing.askOverlayOnce(activity, PrintEnabledOverlayDone)
    }
}
