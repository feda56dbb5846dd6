/*
 * Click listener that forwards all its stored arguments, plus the clicked view, to
 * AdminActivity.clickToggle.
 */
package fr.braretia.iris

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * expanded and arrow are Ref boxes, so changes clickToggle makes are seen by every other holder of
 * the same box.
 */
internal class FoldClickListener(private val activity: AdminActivity, private val index: Int, private val startVisible: Int, private val rest: () -> Unit, private val moreBtn: TextView, private val more: LinearLayout, private val expanded: Ref.BooleanRef, private val arrow: Ref.ObjectRef<String?>) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.clickToggle(index, startVisible, rest, moreBtn, more, expanded, arrow, v)
    }
}
