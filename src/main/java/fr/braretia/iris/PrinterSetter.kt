/*
 * Saves the printer picked from a list and shows only the settings box for that printer type; in
 * armed mode with printing on and a non-IPP printer, calls askOverlayOnce.
 */
package fr.braretia.iris

import android.view.View
import android.widget.LinearLayout

internal class PrinterSetter(
    private val activity: AdminActivity,
    private val order: IntArray,
    private val ippBox: LinearLayout,
    private val pocketBox: LinearLayout,
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        // The list position goes through order, so index 1 saves order[1]; the checks below read
        // this new value.
        activity.prefs.printer = order[index]
        ippBox.visibility = if (activity.prefs.printer == Prefs.PRINTER_IPP)
            View.VISIBLE else View.GONE
        pocketBox.visibility = if (activity.prefs.printer == Prefs.PRINTER_POCKET)
            View.VISIBLE else View.GONE
        if (activity.prefs.printEnabled && activity.prefs.mode == Prefs.MODE_ARMED
                && activity.prefs.printer != Prefs.PRINTER_IPP)
            Printing.askOverlayOnce(activity, PrinterOverlayDone)
    }
}
