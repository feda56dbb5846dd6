/*
 * Callback that passes the activity and both live text views to buildCodingRefreshLive on each
 * call.
 */
package fr.braretia.iris

import android.widget.TextView

internal class BuildCodingRefreshLiveAction(private val activity: AdminActivity, private val live: TextView, private val liveSub: TextView) : () -> Unit {
    override fun invoke() {
        buildCodingRefreshLive(activity, live, liveSub)
    }
}
