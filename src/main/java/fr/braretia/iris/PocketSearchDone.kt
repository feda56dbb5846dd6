package fr.braretia.iris

import android.widget.LinearLayout
import android.widget.TextView

internal class PocketSearchDone(
    private val pocketName: TextView,
    private val activity: AdminActivity,
    private val box: LinearLayout,
) : () -> Unit {

    /**
     * This is the last step of the chain: ask, then search, then refresh.
     */
    override fun invoke() {
        activity.refreshPocket(pocketName, box)
    }
}
