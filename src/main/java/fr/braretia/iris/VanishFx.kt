package fr.braretia.iris

import android.graphics.Bitmap
import java.util.Random

/**
 * Effets de disparition : fondu au blanc ou fumée.
 *
 * Une « carte de disparition » donne, pour chaque pixel, l'instant où il
 * s'efface. Le noise fractal donne des formes organiques ; le lissage
 * bilinéaire assure un bord net.
 */
object VanishFx {

    /** Noise fractal de valeur (3 octaves), normalisé [0;1]. */
    fun noise(w: Int, h: Int, cell: Int = 8, seed: Long = 7): FloatArray {
        // Two extra cells per axis let at() and the octave loop read the x+1 and y+1 neighbours at
        // the right and bottom edges without leaving the array. For example, w = 640 and cell = 8
        // give tw = 82.
        val tw = w / cell + 2
        val th = h / cell + 2
        val r = Random(seed)
        val organik = FloatArray(tw * th)
        var amp = 1f
        for (oct in 0..2) {               // 3 octaves : pas de grille 8, 4, 2
            val s = 8 shr oct
            val gw = tw / s + 2
            val grille = FloatArray(gw * (th / s + 2))
            for (i in grille.indices) grille[i] = r.nextFloat()
            for (y in 0 until th) for (x in 0 until tw) {
                val fx = x.toFloat() / s; val fy = y.toFloat() / s
                val ix = fx.toInt(); val iy = fy.toInt()
                val ux = fx - ix; val uy = fy - iy
                // interpolation « smoothstep » -> courbes douces
                val sx = ux * ux * (3 - 2 * ux); val sy = uy * uy * (3 - 2 * uy)
                val a = grille[iy * gw + ix]; val b = grille[iy * gw + ix + 1]
                val c = grille[(iy + 1) * gw + ix]; val d = grille[(iy + 1) * gw + ix + 1]
                val v = (a + (b - a) * sx) * (1 - sy) + (c + (d - c) * sx) * sy
                // Octave weights are 1, 0.5 and 0.25, so the raw sum stays within [0; 1.75] until
                // it is normalised.
                organik[y * tw + x] += v * amp
            }
            amp *= 0.5f
        }
        // normalisation minimax
        var mn = Float.MAX_VALUE; var mx = -Float.MAX_VALUE
        for (v in organik) { mn = minOf(mn, v); mx = maxOf(mx, v) }
        // The 1e-6 floor prevents a division by zero when every value is equal; in that case the
        // whole map becomes 0.
        for (i in organik.indices) organik[i] = (organik[i] - mn) / maxOf(1e-6f, mx - mn)
        return organik
    }

    // Échantillonnage bilinéaire du noise à taille réelle
    fun at(noise: FloatArray, w: Int, x: Int, y: Int, cell: Int = 8): Float {
        // cell must match the value used to build the map, because the row stride tw is recomputed
        // from it.
        val tw = w / cell + 2
        val fx = x / cell.toFloat(); val fy = y / cell.toFloat()
        val ix = fx.toInt(); val iy = fy.toInt()
        val ux = fx - ix; val uy = fy - iy
        val a = noise[iy * tw + ix];        val b = noise[iy * tw + ix + 1]
        val c = noise[(iy + 1) * tw + ix];  val d = noise[(iy + 1) * tw + ix + 1]
        return (a + (b - a) * ux) * (1 - uy) + (c + (d - c) * ux) * uy
    }

    /**
     * Image de la photo à l'instant t : t = 0 → photo inchangée ; t = 1 → blanche.
     * @param effect 0 = fondu, 1 = fumée (noise)
     * @param noise  carte de disparition (voir [noise])
     */
    fun frame(src: Bitmap, effect: Int, t: Float, noise: FloatArray): Bitmap {
        val w = src.width; val h = src.height
        val px = IntArray(w * h); src.getPixels(px, 0, w, 0, 0, w, h)
        for (y in 0 until h) for (x in 0 until w) {
            // at() is called with its default cell of 8 below, so noise must be built with cell 8
            // and the same width as src.
            val i = y * w + x
            // Fumée : front de largeur 0,12 qui avance sur la carte de noise.
            val br: Float = if (effect == Prefs.EFFECT_FADE) t
                            else ((t * 1.25f - at(noise, w, x, y)) / 0.12f + 0.5f).coerceIn(0f, 1f)
            // Skipped pixels keep their original value, alpha included; blended pixels are forced
            // opaque below.
            if (br <= 0f) continue
            val c = px[i]
            // Each channel is mixed linearly toward (248, 248, 250). For example, red 100 with br
            // = 0.5 gives 174.
            val r = (((c shr 16) and 0xFF) * (1 - br) + 248 * br).toInt()
            val g = (((c shr 8) and 0xFF) * (1 - br) + 248 * br).toInt()
            val bb = ((c and 0xFF) * (1 - br) + 250 * br).toInt()
            px[i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or bb
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }
}
