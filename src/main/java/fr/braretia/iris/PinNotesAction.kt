/*
 * Pins one home-screen note per stored document. When neither NoteWidget nor NoteActivity can pin,
 * a dialog explains why and points to the Voir button instead. Otherwise every document index is
 * queued, and pinNext works through the queue.
 */
package fr.braretia.iris

import android.app.AlertDialog
import android.widget.LinearLayout

class PinNotesAction(private val sectionCard: LinearLayout, private val activity: AdminActivity) : () -> Unit {
    override fun invoke() {
            // Queue every document index, then pin them one after another
            if (!NoteWidget.supported(sectionCard.context) && !NoteActivity.pinSupported(sectionCard.context)) {
                AlertDialog.Builder(activity)
                    .setTitle(Tr.s("Bureau refusé"))
                    .setMessage(Tr.s(
                        "L'écran d'accueil de ce téléphone n'accepte pas qu'une appli y pose des notes. Essayez un autre lanceur (écran d'accueil), ou ouvrez les documents par le bouton « Voir »."))
                    .setPositiveButton(Tr.s("OK"), null).show()
                return
            }
            // Clearing first drops any indices left over from an earlier run, so each document is
            // queued exactly once.
            activity.pinQueue.clear()
            activity.pinQueue.addAll(activity.prefs.docs.indices)
            activity.pinNext()
        }
}
