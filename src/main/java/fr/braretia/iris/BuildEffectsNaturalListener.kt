/*
 * Handles the natural toggle: it stores postitNatural, then rebuilds the hands section and the
 * effects tiles so both match the new setting.
 */
package fr.braretia.iris

import android.os.Handler
import android.view.View
import android.widget.LinearLayout

internal class BuildEffectsNaturalListener(private val activity: AdminActivity, private val hands: LinearLayout, private val sectionCard: LinearLayout, private val tiles: ArrayList<LinearLayout>, private val perEffect: HashMap<Int, View>, private val whereCard: LinearLayout, private val handler: Handler, private val drawPrev: Runnable) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        activity.prefs.postitNatural = v
        // Hands are refreshed first and effects second, with the same view collections passed to
        // both helpers.
        AdminActivity.buildEffectsRefreshHands(hands, activity, sectionCard, tiles, perEffect, whereCard, handler, drawPrev)
        AdminActivity.buildEffectsRefreshFx(activity, tiles, perEffect, whereCard, handler, drawPrev)
    }
}
