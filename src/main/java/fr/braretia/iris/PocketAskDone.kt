/*
 * Follow-up callback that starts a pocket search on the activity, handing it a PocketSearchDone
 * built from the same label and box.
 */
package fr.braretia.iris

import android.widget.LinearLayout
import android.widget.TextView

internal class PocketAskDone(
    private val activity: AdminActivity,
    private val pocketName: TextView,
    private val box: LinearLayout,
) : () -> Unit {

    override fun invoke() {
        activity.searchPocket(PocketSearchDone(pocketName, activity, box))
    }
}
