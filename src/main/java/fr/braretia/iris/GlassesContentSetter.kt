/*
 * Callback for the glasses content choice; it keeps the tiles, per-effect views, card, handler and
 * preview runnable it was built with, so each refresh reuses them.
 */
package fr.braretia.iris

import android.os.Handler
import android.view.View
import android.widget.LinearLayout

/** Stores the chosen content, then refreshes the effect tiles. */
internal class GlassesContentSetter(
    private val activity: AdminActivity,
    private val tiles: ArrayList<LinearLayout>,
    private val perEffect: HashMap<Int, View>,
    private val whereCard: LinearLayout,
    private val handler: Handler,
    private val drawPrev: Runnable,
) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        activity.prefs.glassesContent = value
        // Runs after the write so the rebuilt tiles read the new content value.
        AdminActivity.buildEffectsRefreshFx(activity, tiles, perEffect, whereCard, handler, drawPrev)
    }
}
