/*
 * No-argument callback that rebuilds the hands list by forwarding its captured views, handler and
 * preview runnable to AdminActivity.buildEffectsRefreshHands.
 */
package fr.braretia.iris

import android.os.Handler
import android.view.View
import android.widget.LinearLayout

internal class HandsRefresher(
    private val hands: LinearLayout,
    private val activity: AdminActivity,
    private val sectionCard: LinearLayout,
    private val tiles: ArrayList<LinearLayout>,
    private val perEffect: HashMap<Int, View>,
    private val whereCard: LinearLayout,
    private val handler: Handler,
    private val drawPrev: Runnable,
) : Function0<Unit> {
    override fun invoke() {
        // hands, sectionCard and whereCard share a type, so swapping their positions here would
        // still compile.
        AdminActivity.buildEffectsRefreshHands(hands, activity, sectionCard, tiles, perEffect, whereCard, handler, drawPrev)
    }
}
