/*
 * After the user confirms, replaces the stored documents with BookTexts.docs() and rebuilds the
 * document views; Annuler leaves everything unchanged.
 */
package fr.braretia.iris

import android.app.AlertDialog
import android.widget.LinearLayout

class ResetDocsAction(private val activity: AdminActivity, private val docsBox: LinearLayout, private val sectionCard: LinearLayout) : () -> Unit {
    override fun invoke() {
        AlertDialog.Builder(activity)
            .setMessage(Tr.s("Remplacer les 4 documents par les textes proposés ?"))
            .setPositiveButton(Tr.s("Remettre")) { _, _ ->
                activity.prefs.docs = BookTexts.docs()
                // Rebuilding afterwards makes the fields on screen match the newly saved
                // documents.
                AdminActivity.rebuildDocs(docsBox, activity, sectionCard)
            }
            .setNegativeButton(Tr.s("Annuler"), null)
            .show()
    }
}
