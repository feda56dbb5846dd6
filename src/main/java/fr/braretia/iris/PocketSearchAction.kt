/*
 * Registers a PocketAskDone as the activity's pocketAfter before calling askPocket, so the
 * follow-up is in place before the ask begins.
 */
package fr.braretia.iris

import android.widget.LinearLayout
import android.widget.TextView

internal class PocketSearchAction(
    private val activity: AdminActivity,
    private val pocketName: TextView,
    private val box: LinearLayout,
) : () -> Unit {

    override fun invoke() {
        activity.pocketAfter = PocketAskDone(activity, pocketName, box)
        activity.askPocket()
    }
}
