/*
 * Callback that forwards its stored tiles, per-effect views, card, handler and preview redraw to
 * AdminActivity.buildEffectsRefreshFx on each call, reusing the same instances every time.
 */
package fr.braretia.iris

import android.os.Handler
import android.view.View
import android.widget.LinearLayout

internal class BuildEffectsRefreshAction(
    private val activity: AdminActivity,
    private val tiles: ArrayList<LinearLayout>,
    private val perEffect: HashMap<Int, View>,
    private val whereCard: LinearLayout,
    private val handler: Handler,
    private val drawPrev: Runnable
) : () -> Unit {
    override fun invoke() {
        AdminActivity.buildEffectsRefreshFx(activity, tiles, perEffect, whereCard, handler, drawPrev)
    }
}
