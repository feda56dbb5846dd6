/*
 * Handles the marker row: it turns the picked index into the postitMarker flag, then redraws the
 * hands section and the effects tiles from the updated prefs.
 */
package fr.braretia.iris

import android.os.Handler
import android.view.View
import android.widget.LinearLayout

internal class BuildEffectsMarkerListener(private val activity: AdminActivity, private val hands: LinearLayout, private val sectionCard: LinearLayout, private val tiles: ArrayList<LinearLayout>, private val perEffect: HashMap<Int, View>, private val whereCard: LinearLayout, private val handler: Handler, private val drawPrev: Runnable) : (Int) -> Unit {
    override fun invoke(v: Int) {
        // Only index 1 turns the marker on; 0 or any other index stores false.
        activity.prefs.postitMarker = v == 1
        // Both refreshes run after the write, so each one sees the new flag.
        AdminActivity.buildEffectsRefreshHands(hands, activity, sectionCard, tiles, perEffect, whereCard, handler, drawPrev)
        AdminActivity.buildEffectsRefreshFx(activity, tiles, perEffect, whereCard, handler, drawPrev)
    }
}
