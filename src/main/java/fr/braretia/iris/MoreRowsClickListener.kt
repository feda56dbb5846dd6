/*
 * Click listener that forwards its stored arguments, plus the clicked view, to
 * AdminActivity.clickRow.
 */
package fr.braretia.iris

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

internal class MoreRowsClickListener(private val activity: AdminActivity, private val index: Int, private val startVisible: Int, private val rest: () -> Unit, private val moreBtn: TextView, private val more: LinearLayout) : View.OnClickListener {
    override fun onClick(v: View) {
        // Same arguments as FoldClickListener except the expanded and arrow boxes.
        activity.clickRow(index, startVisible, rest, moreBtn, more, v)
    }
}
