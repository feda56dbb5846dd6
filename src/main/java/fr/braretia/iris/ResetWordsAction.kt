/*
 * After the user confirms, overwrites the word list with BookTexts.words(), rebuilds the rows,
 * then refreshes the activity; Annuler changes nothing.
 */
package fr.braretia.iris

import android.app.AlertDialog
import android.widget.LinearLayout

class ResetWordsAction(private val activity: AdminActivity, private val rows: LinearLayout, private val sectionCard: LinearLayout) : () -> Unit {
    override fun invoke() {
        AlertDialog.Builder(activity)
            .setMessage(Tr.s("Remplacer votre liste par les 26 mots proposés ?"))
            .setPositiveButton(Tr.s("Remettre")) { _, _ ->
                activity.prefs.words = BookTexts.words()
                AdminActivity.rebuildWords(rows, activity, sectionCard)
                // refreshAll runs after rebuildWords, so it sees the word list already saved
                // above.
                activity.refreshAll()
            }
            .setNegativeButton(Tr.s("Annuler"), null)
            .show()
    }
}
