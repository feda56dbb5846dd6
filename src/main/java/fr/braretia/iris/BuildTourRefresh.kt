/*
 * Callback that redraws the forced-card display by passing its stored views to
 * AdminActivity.refreshForced, without changing any preference.
 */
package fr.braretia.iris

import android.widget.LinearLayout
import android.widget.TextView

internal class BuildTourRefresh(
    private val espSel: LinearLayout,
    private val activity: AdminActivity,
    private val forcedLabel: TextView,
    private val cardBox: LinearLayout,
    private val wordSel: LinearLayout
) : () -> Unit {
    override fun invoke() { AdminActivity.refreshForced(espSel, activity, forcedLabel, cardBox, wordSel) }
}
