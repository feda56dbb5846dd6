/*
 * Pins a note folder to the home screen, or shows a long toast when that cannot be done.
 */
package fr.braretia.iris

import android.widget.LinearLayout
import android.widget.Toast

class PinFolderAction(private val sectionCard: LinearLayout) : () -> Unit {
    override fun invoke() {
            // The && skips pin when the folder widget is unsupported, so a missing feature and a
            // failed pin both lead to the same toast.
            val ok = NoteFolderWidget.supported(sectionCard.context) && NoteFolderWidget.pin(sectionCard.context)
            if (!ok) Toast.makeText(sectionCard.context,
                Tr.s("L'écran d'accueil de ce téléphone n'accepte pas qu'une appli y pose un dossier."),
                Toast.LENGTH_LONG).show()
        }
}
