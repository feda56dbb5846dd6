/*
 * Stores the picked word as a 1-based index and relabels the forced-word text.
 */
package fr.braretia.iris

import android.widget.TextView

internal class BuildTourForcedWord(private val activity: AdminActivity, private val forcedLabel: TextView) : (Int) -> Unit {
    override fun invoke(i: Int) {
        // Reselecting the same word changes neither prefs nor the label.
        if (activity.prefs.forcedWord != i + 1) {
            activity.prefs.forcedWord = i + 1
            // A null word shows as empty; value 7 renders as "(n° 07)".
            forcedLabel.text = Tr.s("Mot forcé : ") + (activity.prefs.forced.word ?: "") + String.format("  (n° %02d)", activity.prefs.forced.value)
        }
    }
}
