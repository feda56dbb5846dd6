/*
 * Opens address entry through typeAddress, handing it a PrinterAddressDone that holds both labels
 * for the later refresh.
 */
package fr.braretia.iris

import android.widget.TextView

internal class PrinterAddressAction(
    private val activity: AdminActivity,
    private val chosenInfo: TextView,
    private val chosen: TextView,
) : () -> Unit {

    override fun invoke() {
        activity.typeAddress(PrinterAddressDone(activity, chosenInfo, chosen))
    }
}
