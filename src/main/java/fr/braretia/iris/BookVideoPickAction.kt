/*
 * Builds a document-picker intent and hands it, with the group layout, to
 * AdminActivity.pickBookVideos.
 */
package fr.braretia.iris

import android.content.Intent
import android.widget.LinearLayout

/** Sélection de plusieurs vidéos (code de requête 41). */
internal class BookVideoPickAction(private val activity: AdminActivity, private val group: LinearLayout) : () -> Unit {
    override fun invoke() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("video/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        activity.pickBookVideos(group, intent, 41)
    }
}
