package fr.braretia.iris

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import kotlin.math.sin

/**
 * Joue l'une des disparitions sur la photo plein écran.
 * t varie de 0 à 1 sur 1500 ms.
 *  - effect = 0 : fondu de la photo avec éclair blanc ;
 *  - effect = 1 : effet fumée (photo trouée au masque de noise + voile de fumée).
 *
 * La source est composée dans un calque hors-écran, et les trous sont
 * découpés par masque (DST_OUT).
 */
class VanishView(ctx: Context, private val shot: Bitmap, private val effect: Int) : View(ctx) {
    private var t = 0f
    private val cell = 6

    // Taille des masques : une cellule par case de 6 px
    private val mw = shot.width / cell + 1
    private val mh = shot.height / cell + 1
    /**
     * Built with cell 6, so its row stride is shot.width / 6 + 2 = mw + 1, the stride update()
     * reads with. The nanoTime seed gives a different pattern for each view.
     */
    private val noise = VanishFx.noise(shot.width, shot.height, cell, System.nanoTime())
    private val presence: FloatArray          // luminance de la photo (1 = présent)
    private val hole: Bitmap = Bitmap.createBitmap(mw, mh, Bitmap.Config.ARGB_8888)
    private val smoke: Bitmap = Bitmap.createBitmap(mw, mh, Bitmap.Config.ARGB_8888)
    private val holeA = IntArray(mw * mh)
    private val smokeA = IntArray(mw * mh)

    private val filter = Paint(Paint.FILTER_BITMAP_FLAG)
    // Efface la photo là où le masque des trous est opaque.
    private val cut = Paint(Paint.FILTER_BITMAP_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT) }
    private val smokePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val dst = Rect()

    init {
        val w = mw; val h = mh
        val fs = FloatArray(w * h)
        val small = Bitmap.createScaledBitmap(shot, w, h, true)
        val px = IntArray(w * h); small.getPixels(px, 0, w, 0, 0, w, h)
        for (i in px.indices) {
            val c = px[i]
            // Integer luma with weights 0.299/0.587/0.114. Luminance of 40 or more counts as fully
            // present, and l = 20 gives 0.5.
            val l = (((c shr 16) and 0xFF) * 299 + ((c shr 8) and 0xFF) * 587 + (c and 0xFF) * 114) / 1000
            fs[i] = (l / 40.0f).coerceIn(0f, 1f)   // zones sombres -> faible présence
        }
        small.recycle()
        presence = fs
    }

    fun play(onEnd: () -> Unit) {
        val a = ValueAnimator.ofFloat(0f, 1f)
        a.duration = 1500
        a.interpolator = AccelerateDecelerateInterpolator()
        a.addUpdateListener {
            t = it.animatedValue as Float
            update()
            invalidate()
        }
        a.addListener(object : AnimatorListenerAdapter() {
            // This also runs after cancel(), because ValueAnimator reports the end when cancelled.
            override fun onAnimationEnd(x: Animator) {
                onEnd()
            }
        })
        a.start()
    }

    private fun update() {
        // Only the smoke effect uses the masks; the fade draws directly from t.
        if (effect != Prefs.EFFECT_DISSOLVE) return
        val w = mw; val h = mh
        val s = shot.width / cell + 2
        val n0 = 0.02f; val span = 0.2f
        for (y in 0 until h) {
            for (x in 0 until w) {
                // Each mask cell reads one noise grid point with no interpolation; the bitmap
                // filter smooths it when the small mask is scaled to the screen.
                val n = noise[y * s + x]
                val g = t * 1.45f - n
                // At t = 0, g ≤ 0, so nothing is cut. At t = 1, g ≥ 0.45, which gives a = 1
                // everywhere, so the photo is fully removed.
                val a = ((g - n0) / span).coerceIn(0f, 1f)
                // Smoke peaks where g = 0.08 and drops to zero 0.3 either side; the (1 − t) factor
                // clears it by the end.
                val r = (1f - kotlin.math.abs(g - 0.08f) / 0.3f).coerceIn(0f, 1f)
                val smk = r * r * (1f - t) * presence[y * w + x]
                // DST_OUT uses only the mask's alpha, so the RGB bits stay zero.
                holeA[y * w + x] = (a * 255).toInt() shl 24
                smokeA[y * w + x] = ((smk * 200).toInt() shl 24) or 0xEDEDF0
            }
        }
        hole.setPixels(holeA, 0, w, 0, 0, w, h)
        smoke.setPixels(smokeA, 0, w, 0, 0, w, h)
    }

    override fun onDraw(c: Canvas) {
        c.drawColor(Color.BLACK)
        dst.set(0, 0, width, height)
        if (effect == Prefs.EFFECT_FADE) {
            val p = Paint(Paint.FILTER_BITMAP_FLAG); p.alpha = ((1 - t) * 255).toInt()
            c.drawBitmap(shot, null, dst, p)
            // éclair blanc, maximal à mi-parcours
            val f = (sin(t * Math.PI) * 170).toInt().coerceIn(0, 255)
            c.drawColor(Color.argb(f, 255, 255, 255))
            return
        }
        // Effet fumée : photo composée dans un calque puis trouée au masque.
        val layer = c.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        c.drawBitmap(shot, null, dst, filter)
        c.drawBitmap(hole, null, dst, cut)
        c.restoreToCount(layer)
        // Voile de fumée qui s'élève avec t
        val off = (t * 0.06f * height).toInt()
        c.save(); c.translate(0f, -off.toFloat()); c.drawBitmap(smoke, null, dst, smokePaint); c.restore()
    }
}
