/*
 * Button action that passes the info label to the activity's testPage when invoked.
 */
package fr.braretia.iris

import android.widget.TextView

internal class PrintTestPageAction(
    private val activity: AdminActivity,
    private val chosenInfo: TextView,
) : () -> Unit {

    override fun invoke() {
        activity.testPage(chosenInfo)
    }
}
