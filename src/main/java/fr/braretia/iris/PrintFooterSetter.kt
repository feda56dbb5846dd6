/*
 * Saves the footer switch and shows the contact box only while it is on, hiding it with GONE
 * otherwise.
 */
package fr.braretia.iris

import android.view.View
import android.widget.LinearLayout

internal class PrintFooterSetter(
    private val activity: AdminActivity,
    private val contactBox: LinearLayout,
) : (Boolean) -> Unit {

    override fun invoke(on: Boolean) {
        activity.prefs.printFooter = on
        contactBox.visibility = if (on) View.VISIBLE else View.GONE
    }
}
