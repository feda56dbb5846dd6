/*
 * Adapts spinner item-selected events to a position callback; when nothing is selected, nothing
 * happens.
 */
package fr.braretia.iris

import android.view.View
import android.widget.AdapterView

internal class SpinnerSelectListener(private val onSel: (Int) -> Unit) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) = onSel(pos)
    override fun onNothingSelected(p: AdapterView<*>?) {}
}
