/*
 * Bundles up to three AdminActivity refresh calls into one callback: models use imgs, b and prev,
 * while fonts use fontBox, b, handler and applyRunnable.
 */
package fr.braretia.iris

import android.os.Handler
import android.widget.ImageView
import android.widget.LinearLayout

/** Rafraîchit les modèles et les polices, puis l'aperçu en mode mot. */
internal class BookRefreshAction(private val activity: AdminActivity, private val imgs: LinearLayout, private val b: LinearLayout, private val prev: ImageView, private val fontBox: LinearLayout, private val handler: Handler, private val applyRunnable: Runnable) : () -> Unit {
    override fun invoke() {
        activity.refreshBookModels(imgs, b, prev)
        activity.refreshBookFonts(fontBox, b, handler, applyRunnable)
        // Unlike models and fonts, the preview is refreshed only when prefs.wordMode is true, and
        // it runs last.
        if (activity.prefs.wordMode) activity.refreshBookPreview(handler, applyRunnable)
    }
}
