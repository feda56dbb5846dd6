/*
 * Stores the glasses invert flag, then rebuilds the effect tiles using the views, handler and
 * preview runnable captured at construction.
 */
package fr.braretia.iris

import android.os.Handler
import android.view.View
import android.widget.LinearLayout

internal class GlassesInvertSetter(
    private val activity: AdminActivity,
    private val tiles: ArrayList<LinearLayout>,
    private val perEffect: HashMap<Int, View>,
    private val whereCard: LinearLayout,
    private val handler: Handler,
    private val drawPrev: Runnable,
) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        activity.prefs.glassesInvert = value
        // The refresh comes after the write so it sees the new flag.
        AdminActivity.buildEffectsRefreshFx(activity, tiles, perEffect, whereCard, handler, drawPrev)
    }
}
