/*
 * Handles the words row: it turns the picked index into the postitWords flag and redraws the
 * effects tiles.
 */
package fr.braretia.iris

import android.os.Handler
import android.view.View
import android.widget.LinearLayout

internal class BuildEffectsWordsListener(private val activity: AdminActivity, private val tiles: ArrayList<LinearLayout>, private val perEffect: HashMap<Int, View>, private val whereCard: LinearLayout, private val handler: Handler, private val drawPrev: Runnable) : (Int) -> Unit {
    override fun invoke(v: Int) {
        // Index 0 stores true and every other index stores false, so 1 gives false.
        activity.prefs.postitWords = v == 0
        AdminActivity.buildEffectsRefreshFx(activity, tiles, perEffect, whereCard, handler, drawPrev)
    }
}
