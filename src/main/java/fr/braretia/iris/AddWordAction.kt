/*
 * Appends one blank word to the stored list, but only while it holds fewer than Card.MAX_WORDS,
 * then rebuilds the word rows so the new empty row appears.
 */
package fr.braretia.iris

import android.widget.LinearLayout

class AddWordAction(private val activity: AdminActivity, private val rows: LinearLayout, private val sectionCard: LinearLayout) : () -> Unit {
    override fun invoke() {
        val current = activity.prefs.words.toMutableList()
        if (current.size < Card.MAX_WORDS) {
            current.add("")
            activity.prefs.words = current
            AdminActivity.rebuildWords(rows, activity, sectionCard)
        }
    }
}
