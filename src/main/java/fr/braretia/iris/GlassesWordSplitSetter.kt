/*
 * Stores the glasses word-split value, then rebuilds the effect tiles from the views, handler and
 * preview runnable given at construction.
 */
package fr.braretia.iris

import android.os.Handler
import android.view.View
import android.widget.LinearLayout

internal class GlassesWordSplitSetter(
    private val activity: AdminActivity,
    private val tiles: ArrayList<LinearLayout>,
    private val perEffect: HashMap<Int, View>,
    private val whereCard: LinearLayout,
    private val handler: Handler,
    private val drawPrev: Runnable,
) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        activity.prefs.glassesWordSplit = value
        // Follows the write so the rebuilt tiles read the new split value.
        AdminActivity.buildEffectsRefreshFx(activity, tiles, perEffect, whereCard, handler, drawPrev)
    }
}
