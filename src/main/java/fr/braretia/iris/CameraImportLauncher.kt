/*
 * Callback that opens the post-it import screen, marking the camera as its source.
 */
package fr.braretia.iris

import android.content.Intent
import android.widget.LinearLayout

internal class CameraImportLauncher(
    private val activity: AdminActivity,
    private val sectionCard: LinearLayout,
) : Function0<Unit> {
    override fun invoke() {
        // The Intent is built from the card's context, but the activity starts it.
        activity.startActivity(
            Intent(sectionCard.context, PostItImportActivity::class.java)
                .putExtra("source", "camera"),
        )
    }
}
