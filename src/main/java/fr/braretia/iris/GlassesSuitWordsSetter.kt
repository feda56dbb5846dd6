/*
 * Stores the glasses suit-words flag, then rebuilds the effect tiles from the views, handler and
 * preview runnable it was built with.
 */
package fr.braretia.iris

import android.os.Handler
import android.view.View
import android.widget.LinearLayout

internal class GlassesSuitWordsSetter(
    private val activity: AdminActivity,
    private val tiles: ArrayList<LinearLayout>,
    private val perEffect: HashMap<Int, View>,
    private val whereCard: LinearLayout,
    private val handler: Handler,
    private val drawPrev: Runnable,
) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        activity.prefs.glassesSuitWords = value
        // Ordered after the write so the tiles reflect the new flag.
        AdminActivity.buildEffectsRefreshFx(activity, tiles, perEffect, whereCard, handler, drawPrev)
    }
}
