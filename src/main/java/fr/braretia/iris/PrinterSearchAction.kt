package fr.braretia.iris

import android.widget.TextView

// Lance la recherche d'imprimantes puis rafraîchit le choix.
internal class PrinterSearchAction(
    private val activity: AdminActivity,
    private val chosenInfo: TextView,
    private val chosen: TextView,
) : () -> Unit {

    /**
     * The refresh only happens through the follow-up handed to searchPrinters.
     */
    override fun invoke() {
        activity.searchPrinters(PrinterSearchDone(activity, chosenInfo, chosen))
    }
}
