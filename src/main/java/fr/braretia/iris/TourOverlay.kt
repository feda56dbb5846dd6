/*
 * Overlay for the admin tour that dims everything except a rounded cutout around a target view. It
 * outlines the cutout with Ui.GOLD and draws a small triangle beneath it. The cutout is fixed at
 * construction from the target's left, top, width and height, padded by 4 dp horizontally and 2 dp
 * vertically.
 */
package fr.braretia.iris

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.widget.FrameLayout

internal class TourOverlay(
    private val activity: AdminActivity, viewL: Float, viewT: Float, viewW: Float, viewH: Float
) : FrameLayout(activity) {
    /**
     * Black at alpha 185 of 255, so the content underneath stays faintly visible.
     */
    private val dim = Paint().apply { color = Color.argb(185, 0, 0, 0) }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Ui.GOLD; style = Paint.Style.STROKE; strokeWidth = 2.5f * activity.dp
    }
    private val hole = RectF(viewL - 4 * activity.dp, viewT - 2 * activity.dp, viewL + viewW + 4 * activity.dp, viewT + viewH + 2 * activity.dp)

    init {
        // FrameLayout skips onDraw by default, so without this call nothing would be painted.
        setWillNotDraw(false)
        isClickable = true // intercepte les touches derrière
    }

    override fun onDraw(c: Canvas) {
        c.save()
        val path = Path().apply { addRoundRect(hole, 14 * activity.dp, 14 * activity.dp, Path.Direction.CW) }
        // Clipping the hole out leaves the cutout undimmed; restoring afterwards keeps the ring
        // and arrow from being clipped.
        c.clipOutPath(path)
        c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), dim)
        c.restore()
        c.drawRoundRect(hole, 14 * activity.dp, 14 * activity.dp, ring)
        // flèche discrète pointant vers la découpe, centrée sous celle-ci
        val cx = hole.centerX(); val y = hole.bottom + 6 * activity.dp
        val arrow = Path().apply {
            // Triangle 20 dp wide and 12 dp tall, its tip 6 dp below the cutout.
            moveTo(cx, y); lineTo(cx - 10 * activity.dp, y + 12 * activity.dp); lineTo(cx + 10 * activity.dp, y + 12 * activity.dp); close()
        }
        c.drawPath(arrow, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.SURFACE2 })
    }
}
