/*
 * Handles a pick in the color row: it stores the chosen color, clears postitModel, then redraws
 * the effects area through the shared refresh helper.
 */
package fr.braretia.iris

import android.os.Handler
import android.view.View
import android.widget.LinearLayout

internal class BuildEffectsColorRowListener(private val activity: AdminActivity, private val tiles: ArrayList<LinearLayout>, private val perEffect: HashMap<Int, View>, private val whereCard: LinearLayout, private val handler: Handler, private val drawPrev: Runnable) : (Int) -> Unit {
    override fun invoke(v: Int) {
        activity.prefs.postitColor = v
        activity.prefs.postitModel = "" // couleur explicite -> sort du thème de modèle
        // This runs after both writes, so the refresh reads the new color and the empty model.
        AdminActivity.buildEffectsRefreshFx(activity, tiles, perEffect, whereCard, handler, drawPrev)
    }
}
