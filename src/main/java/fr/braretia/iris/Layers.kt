package fr.braretia.iris

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.Log

/**
 * Calques de dégradé posés sur une image nette, et leur apparition par
 * étapes dans la galerie.
 */
object Layers {

    /** Durée par défaut du fondu de la galerie. */
    const val FADE_MS = 2600L

    /** Opacité des calques à chaque étape de la galerie. Le nombre d'étapes vient de là : 4. */
    val GALLERY_STEPS = floatArrayOf(0.2f, 0.45f, 0.75f, 1.0f)

    /** Écart entre deux étapes de la galerie. */
    const val GALLERY_STEP_MS = 700L

    /** Copie de [src] avec [layers] dessinés à l'opacité [alpha] ; [src] n'est jamais touchée. */
    fun still(src: Bitmap, layers: List<Pair<Bitmap, RectF>>, alpha: Float = 1f): Bitmap {
        // A mutable ARGB_8888 copy is needed for Canvas to draw on; src is left as is.
        val out = src.copy(Bitmap.Config.ARGB_8888, true)
        val c = Canvas(out)
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // Clamped, then scaled to 0–255: 0.45 → 114.
        p.alpha = (alpha.coerceIn(0f, 1f) * 255).toInt()
        // Null source rect: the whole layer is scaled into dst.
        layers.forEach { (cloud, dst) -> c.drawBitmap(cloud, null, dst, p) }
        return out
    }

    /** Enregistre [GALLERY_STEPS].size images ([still] à chaque opacité) puis les
     *  confie à [Vanish] pour apparaître dans la galerie dans [delaySec] s.
     *  [src] et [layers] sont copiés en fichiers immédiatement. */
    fun scheduleGallery(
        ctx: Context, src: Bitmap, layers: List<Pair<Bitmap, RectF>>,
        gallery: Vanish.Entry, delaySec: Int, what: String,
        fadeMs: Long = FADE_MS, thenVanishSec: Int = -1,
    ) {
        // No layers: no file is written and nothing is scheduled.
        if (layers.isEmpty()) return
        val dir = java.io.File(ctx.filesDir, "buee").apply { mkdirs() }
        // The stamp keeps files from separate calls apart; i orders the steps.
        val stamp = System.currentTimeMillis()
        val files = GALLERY_STEPS.mapIndexed { i, alpha ->
            val bmp = still(src, layers, alpha)
            val f = java.io.File(dir, "etape_${stamp}_$i.jpg")
            java.io.FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.JPEG, Photos.JPEG_QUALITY, it) }
            bmp.recycle()
            f
        }
        // Each step gets an equal share of the fade: 2600 / 4 = 650 ms.
        Vanish.schedule(
            ctx, gallery, delaySec, files,
            fadeMs / Layers.GALLERY_STEPS.size,
            thenVanishSec,
        )
        Log.i("IrisZoom", "$what : apparition dans la galerie dans $delaySec s (${layers.size} calques)")
    }
}
