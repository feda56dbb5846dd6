package fr.braretia.iris

import android.content.Intent
import android.widget.LinearLayout

/** Sélection d'un dossier de vidéos (code de requête 42). */
internal class BookVideoTreeAction(private val activity: AdminActivity, private val group: LinearLayout) : () -> Unit {
    override fun invoke() {
        // Returns a folder URI rather than files; request code 42 distinguishes it from 41.
        activity.pickBookVideos(group, Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 42)
    }
}
