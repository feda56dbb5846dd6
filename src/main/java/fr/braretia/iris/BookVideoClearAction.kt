/*
 * Shows a confirmation dialog before clearing copied book videos; every label passes through Tr.s.
 */
package fr.braretia.iris

import android.app.AlertDialog

internal class BookVideoClearAction(private val activity: AdminActivity) : () -> Unit {
    override fun invoke() {
        // Only the positive button clears BookVideos and then calls refreshAll; the negative
        // button has a null listener, so it just dismisses.
        AlertDialog.Builder(activity).setMessage(Tr.s("Supprimer les vidéos copiées dans l'appli ? (vos originaux ne sont pas touchés)"))
            .setPositiveButton(Tr.s("Supprimer")) { _, _ -> BookVideos.clear(activity); activity.refreshAll() }
            .setNegativeButton(Tr.s("Annuler"), null).show()
    }
}
