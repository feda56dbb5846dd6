/*
 * Labels ring point i with its index and rounded coordinates, e.g. point 2 at (10.4, 7.6) gives
 * "2:10,8".
 */
package fr.braretia.iris

import android.graphics.PointF

import kotlin.math.roundToInt

/** Étiquette des points de l'anneau : NUMÉRO:X,Y. */
internal class RingPointLabel(
    private val points: List<PointF>
) : (Int) -> CharSequence {
    override fun invoke(i: Int): CharSequence =
        "$i:${points[i].x.roundToInt()},${points[i].y.roundToInt()}"
}
