/*
 * Callback for the post-it ink choice, holding the hands layout, section card and effect-tile
 * state that both refreshes need.
 */
package fr.braretia.iris

import android.os.Handler
import android.view.View
import android.widget.LinearLayout

/** Stores the ink, then refreshes the hands list and the effect tiles. */
internal class PostitInkSetter(
    private val activity: AdminActivity,
    private val hands: LinearLayout,
    private val sectionCard: LinearLayout,
    private val tiles: ArrayList<LinearLayout>,
    private val perEffect: HashMap<Int, View>,
    private val whereCard: LinearLayout,
    private val handler: Handler,
    private val drawPrev: Runnable,
) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        activity.prefs.postitInk = value
        // Both refreshes come after the write, so each one reads the new ink.
        AdminActivity.buildEffectsRefreshHands(hands, activity, sectionCard, tiles, perEffect, whereCard, handler, drawPrev)
        // Tiles are rebuilt after the hands list, and both calls share the same tiles list,
        // per-effect map and handler.
        AdminActivity.buildEffectsRefreshFx(activity, tiles, perEffect, whereCard, handler, drawPrev)
    }
}
