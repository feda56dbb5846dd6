/*
 * Runs after an address is typed: refreshes the chosen-printer labels first, then calls
 * checkPrinter with chosenInfo.
 */
package fr.braretia.iris

import android.widget.TextView

internal class PrinterAddressDone(
    private val activity: AdminActivity,
    private val chosenInfo: TextView,
    private val chosen: TextView,
) : () -> Unit {

    override fun invoke() {
        activity.refreshChosen(chosen, chosenInfo)
        activity.checkPrinter(chosenInfo)
    }
}
