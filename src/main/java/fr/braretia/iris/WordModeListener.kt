/*
 * Index 1 turns on wordMode, index 2 turns on espMode, and any other index clears both; the word
 * box shows only in word mode.
 */
package fr.braretia.iris

import android.view.View
import android.widget.LinearLayout

class WordModeListener(private val activity: AdminActivity, private val wordBox: LinearLayout) : (Int) -> Unit {
    override fun invoke(index: Int) {
        activity.prefs.wordMode = index == 1
        activity.prefs.espMode = index == 2
        wordBox.visibility = if (activity.prefs.wordMode) View.VISIBLE else View.GONE
        activity.refreshAll()
    }
}
