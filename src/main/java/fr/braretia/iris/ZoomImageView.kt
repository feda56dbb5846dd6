package fr.braretia.iris

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Photo plein écran, centrée et ajustée à la vue, que l'on agrandit en pinçant et que l'on
 * déplace en glissant. Toutes les coordonnées échangées (rappels, calques) sont en pixels de
 * la photo ; les calques passent par la même matrice que la photo.
 *
 * Après une pression longue, jusqu'au lever du doigt, glisser et pincer ne bougent plus la
 * photo : ils sont confiés à [onDragAfterLongPress] et [onPinchAfterLongPress].
 */
class ZoomImageView(context: Context) : View(context) {

    /** Toucher simple, point de la photo. */
    var onTapImage: ((Float, Float) -> Unit)? = null
    /** Pression longue, point de la photo (éventuellement hors de la photo). */
    var onLongPressImage: ((Float, Float) -> Unit)? = null
    /** Déplacement du doigt après une pression longue, en pixels de la photo. */
    var onDragAfterLongPress: ((Float, Float) -> Unit)? = null
    /** Pincement après une pression longue : facteur depuis le dernier appel. */
    var onPinchAfterLongPress: ((Float) -> Unit)? = null

    /** Calques opaques (contours des verres), chacun étiré dans son rectangle de la photo. */
    var overlays: List<Pair<Bitmap, RectF>> = emptyList()
        set(v) { field = v; invalidate() }

    /** Calques qui apparaissent en fondu, à l'opacité [fadeAlpha]. */
    var fadeOverlays: List<Pair<Bitmap, RectF>> = emptyList()
        set(v) { field = v; invalidate() }

    /** Opacité des [fadeOverlays], de 0 à 1. */
    var fadeAlpha: Float = 1f
        set(v) { field = v.coerceIn(0f, 1f); invalidate() }

    /** Photo affichée (copie réduite si elle est très grande) et ses dimensions d'origine. */
    private var shown: Bitmap? = null
    private var before: Bitmap? = null
    private var blend = 1f
    private var imgW = 0
    private var imgH = 0

    /** Zoom et déplacement de l'utilisateur, appliqués après l'ajustement à la vue. */
    private val user = Matrix()
    /** Photo → vue. */
    private val toView = Matrix()
    private val toImage = Matrix()

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val fadePaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val dst = RectF()

    // pression longue en cours : les gestes vont aux rappels
    private var holding = false
    private var lastX = 0f
    private var lastY = 0f
    private var animator: ValueAnimator? = null

    /**
     * Remplace la photo. Avec [animateIn], la nouvelle (version marquée, même taille) apparaît
     * en fondu sur l'ancienne, sans toucher au zoom ; sinon le zoom revient à l'ajustement.
     */
    fun setBitmap(bitmap: Bitmap, animateIn: Boolean) {
        val same = bitmap.width == imgW && bitmap.height == imgH
        animator?.cancel()
        before = if (animateIn && same) shown else null
        if (!same) user.reset()
        imgW = bitmap.width
        imgH = bitmap.height
        shown = displayCopy(bitmap)
        blend = 1f
        if (before != null) {
            blend = 0f
            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = FADE_IN_MS
                addUpdateListener {
                    blend = it.animatedValue as Float
                    if (blend >= 1f) before = null
                    invalidate()
                }
                start()
            }
        }
        updateMatrix()
    }

    /** Une toile matérielle refuse les images de plus de ~100 Mo : au-delà de MAX_PX, copie réduite. */
    private fun displayCopy(b: Bitmap): Bitmap {
        val px = b.width.toLong() * b.height
        if (px <= MAX_PX) return b
        val k = sqrt(MAX_PX.toDouble() / px)
        return Bitmap.createScaledBitmap(b, max(1, (b.width * k).roundToInt()), max(1, (b.height * k).roundToInt()), true)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        user.reset()
        updateMatrix()
    }

    /** Ajustement centré, puis le zoom de l'utilisateur, gardé dans les limites. */
    private fun updateMatrix() {
        if (imgW == 0 || width == 0 || height == 0) { invalidate(); return }
        val fit = min(width.toFloat() / imgW, height.toFloat() / imgH)
        toView.setScale(fit, fit)
        toView.postTranslate((width - imgW * fit) / 2f, (height - imgH * fit) / 2f)
        toView.postConcat(user)
        // Zoom entre 1 et MAX_ZOOM ; la photo agrandie couvre la vue, plus petite elle reste centrée.
        val z = scaleOf(toView) / fit
        if (z < 1f || z > MAX_ZOOM) {
            val f = (if (z < 1f) 1f else MAX_ZOOM) / z
            user.postScale(f, f, width / 2f, height / 2f)
            toView.postScale(f, f, width / 2f, height / 2f)
        }
        dst.set(0f, 0f, imgW.toFloat(), imgH.toFloat())
        toView.mapRect(dst)
        val dx = when {
            dst.width() <= width -> width / 2f - dst.centerX()
            dst.left > 0 -> -dst.left
            dst.right < width -> width - dst.right
            else -> 0f
        }
        val dy = when {
            dst.height() <= height -> height / 2f - dst.centerY()
            dst.top > 0 -> -dst.top
            dst.bottom < height -> height - dst.bottom
            else -> 0f
        }
        user.postTranslate(dx, dy)
        toView.postTranslate(dx, dy)
        toView.invert(toImage)
        invalidate()
    }

    private fun scaleOf(m: Matrix): Float {
        val v = FloatArray(9)
        m.getValues(v)
        return sqrt(v[Matrix.MSCALE_X] * v[Matrix.MSCALE_X] + v[Matrix.MSKEW_Y] * v[Matrix.MSKEW_Y])
    }

    /** Point de la vue → point de la photo. */
    private fun image(x: Float, y: Float): FloatArray =
        floatArrayOf(x, y).also { toImage.mapPoints(it) }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val b = shown ?: return
        canvas.save()
        canvas.concat(toView)
        dst.set(0f, 0f, imgW.toFloat(), imgH.toFloat())
        before?.let { canvas.drawBitmap(it, null, dst, paint) }
        paint.alpha = (blend * 255).roundToInt()
        canvas.drawBitmap(b, null, dst, paint)
        paint.alpha = 255
        fadePaint.alpha = (fadeAlpha * 255).roundToInt()
        if (fadePaint.alpha > 0) for ((bmp, r) in fadeOverlays) canvas.drawBitmap(bmp, null, r, fadePaint)
        for ((bmp, r) in overlays) canvas.drawBitmap(bmp, null, r, paint)
        canvas.restore()
    }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val p = image(e.x, e.y)
            onTapImage?.invoke(p[0], p[1])
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            holding = true
            lastX = e.x; lastY = e.y
            val p = image(e.x, e.y)
            onLongPressImage?.invoke(p[0], p[1])
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (holding || scaler.isInProgress) return false
            user.postTranslate(-dx, -dy)
            updateMatrix()
            return true
        }
    })

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            if (holding) onPinchAfterLongPress?.invoke(d.scaleFactor)
            else {
                user.postScale(d.scaleFactor, d.scaleFactor, d.focusX, d.focusY)
                updateMatrix()
            }
            return true
        }
    })

    override fun onTouchEvent(e: MotionEvent): Boolean {
        scaler.onTouchEvent(e)
        gestures.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_MOVE -> if (holding && e.pointerCount == 1 && !scaler.isInProgress) {
                // Écart du doigt ramené en pixels de la photo.
                val k = scaleOf(toView)
                val dx = (e.x - lastX) / k
                val dy = (e.y - lastY) / k
                lastX = e.x; lastY = e.y
                if (dx != 0f || dy != 0f) onDragAfterLongPress?.invoke(dx, dy)
            }
            // Un doigt levé pendant le pincement : le glissement repart du doigt restant.
            MotionEvent.ACTION_POINTER_UP -> {
                val i = if (e.actionIndex == 0) 1 else 0
                lastX = e.getX(i); lastY = e.getY(i)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> holding = false
        }
        return true
    }

    companion object {
        /** Pixels affichés au plus (24 Mpx en ARGB dépassent ce qu'une toile matérielle accepte). */
        private const val MAX_PX = 16_000_000L
        private const val MAX_ZOOM = 8f
        private const val FADE_IN_MS = 400L
    }
}
