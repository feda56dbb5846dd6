/*
 * Calls AdminActivity.refreshBookVideoList with the list TextView and layout b; the activity is
 * the constructor's last argument.
 */
package fr.braretia.iris

import android.widget.LinearLayout
import android.widget.TextView

internal class BookVideoListRefreshAction(private val list: TextView, private val b: LinearLayout, private val activity: AdminActivity) : () -> Unit {
    override fun invoke() {
        activity.refreshBookVideoList(list, b)
    }
}
