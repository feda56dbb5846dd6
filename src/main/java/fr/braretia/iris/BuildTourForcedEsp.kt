/*
 * Selection callback that stores the chosen esp in prefs, then redraws the forced-card views.
 */
package fr.braretia.iris

import android.widget.LinearLayout
import android.widget.TextView

internal class BuildTourForcedEsp(
    private val activity: AdminActivity,
    private val espSel: LinearLayout,
    private val forcedLabel: TextView,
    private val cardBox: LinearLayout,
    private val wordSel: LinearLayout
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        // Selector index 0 is saved as 1, and refreshForced runs after the write so it reads the
        // new value.
        activity.prefs.forcedEsp = i + 1; AdminActivity.refreshForced(espSel, activity, forcedLabel, cardBox, wordSel)
    }
}
