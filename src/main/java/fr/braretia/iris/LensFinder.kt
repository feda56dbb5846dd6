package fr.braretia.iris

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Recherche de la monture autour des yeux, et forme des verres.
 *
 * Un verre est une superellipse (exposant 3,2) dans son repère (demi-axes rx, ry, incliné comme
 * la ligne des yeux), ou, quand la monture est trouvée, un profil radial : r(t) le long de
 * l'angle t (0..2π) en demi-axes. rho, radialAt et seRho décrivent la même forme : le contour
 * tracé par Glasses (r(t)·(rx cos t, ry sin t)) est exactement là où rho vaut 1.
 *
 * La monture est cherchée sur une image en niveaux de gris : le cercle d'un verre est un trait
 * sombre et fin. Ses quatre côtés viennent de profils le long et en travers de la ligne des
 * yeux ; s'ils sont nets et cohérents, un rayon par direction précise la forme.
 */
object LensFinder {

    /** Exposant de la superellipse des verres estimés. */
    const val SHAPE_N = 3.2f

    /** Directions du profil radial. */
    private const val RAYS = 48

    /** Force minimale d'un côté de monture (niveaux de gris), et son avance sur le fond. */
    private const val MIN_EDGE = 14f
    private const val MIN_CONTRAST = 2.2f

    /** Diagnostic de la dernière recherche (journal). */
    var lastInfo: String = ""
        private set

    /** Norme de la superellipse : ≤ 1 à l'intérieur. Homogène de degré 1. */
    fun seRho(c: Float, s: Float, n: Float): Float =
        (abs(c).pow(n) + abs(s).pow(n)).pow(1f / n)

    /** Rayon du profil à l'angle t, interpolé sur le cercle ; l'échantillon k est à 2πk/N. */
    fun radialAt(radial: FloatArray, t: Float): Float {
        val n = radial.size
        val u = ((t / (2 * PI).toFloat()) % 1f + 1f) % 1f * n
        val k = floor(u).toInt() % n
        val f = u - floor(u)
        return radial[k] * (1 - f) + radial[(k + 1) % n] * f
    }

    /** Distance normalisée au bord (ex, ey déjà divisés par les demi-axes) ; ≤ 1 dans le verre. */
    fun rho(ex: Float, ey: Float, radial: FloatArray?): Float =
        if (radial == null) seRho(ex, ey, SHAPE_N)
        else hypot(ex, ey) / max(1e-3f, radialAt(radial, atan2(ey, ex)))

    /**
     * Un verre par œil, dans l'ordre des yeux : calé sur la monture quand elle se voit autour
     * de l'œil, sinon estimé depuis l'écart et la largeur des yeux (fitted = false).
     * Coordonnées dans l'image [luma] (w × h).
     */
    fun find(luma: FloatArray, w: Int, h: Int, xs: FloatArray, ys: FloatArray, eyeW: FloatArray): List<Glasses.Lens> {
        val n = minOf(xs.size, ys.size, eyeW.size)
        if (n == 0) { lastInfo = "aucun œil"; return emptyList() }
        // Inclinaison de la ligne des yeux, ramenée dans ]-π/2, π/2] quel que soit leur ordre.
        var angle = if (n >= 2) atan2(ys[1] - ys[0], xs[1] - xs[0]) else 0f
        if (angle > PI / 2) angle -= PI.toFloat() else if (angle <= -PI / 2) angle += PI.toFloat()
        // Sans second œil, l'écart vaut environ deux largeurs d'œil.
        val gap = if (n >= 2) hypot(xs[1] - xs[0], ys[1] - ys[0]) else eyeW[0] * 2.1f
        val img = Gray(luma, w, h)
        // Demi-largeur du trait cherché : une monture fine reste fine à toute échelle.
        val d = (gap * 0.03f).coerceIn(2f, 8f)
        val notes = ArrayList<String>()
        val lenses = (0 until n).map { i ->
            // Verre estimé : un peu plus large que l'œil, sans chevaucher son voisin.
            val rx = min((eyeW[i] * 0.8f + gap * 0.4f) / 2f, gap * 0.46f).coerceAtLeast(4f)
            val est = Glasses.Lens(xs[i], ys[i], rx, rx * 0.72f, angle)
            // Côté du nez : le bord du verre reste en deçà du milieu des deux yeux.
            val j = if (i == 1) 0 else 1
            val toOther = if (n >= 2) (xs[j] - xs[i]) * cos(angle) + (ys[j] - ys[i]) * sin(angle) else 0f
            val fit = fit(img, est, d, toOther)
            notes.add(fit?.let { "monture ${it.rx.roundToInt()}×${it.ry.roundToInt()}" } ?: "estimé")
            fit ?: est
        }
        lastInfo = notes.joinToString(", ", "[", "]")
        return lenses
    }

    /** Image en niveaux de gris, lue entre les pixels (bords prolongés). */
    private class Gray(val px: FloatArray, val w: Int, val h: Int) {
        fun at(x: Float, y: Float): Float {
            val fx = x.coerceIn(0f, w - 1f); val fy = y.coerceIn(0f, h - 1f)
            val x0 = min(fx.toInt(), w - 2).coerceAtLeast(0); val y0 = min(fy.toInt(), h - 2).coerceAtLeast(0)
            val ax = (fx - x0).coerceIn(0f, 1f); val ay = (fy - y0).coerceIn(0f, 1f)
            val x1 = min(x0 + 1, w - 1); val y1 = min(y0 + 1, h - 1)
            val top = px[y0 * w + x0] * (1 - ax) + px[y0 * w + x1] * ax
            val bot = px[y1 * w + x0] * (1 - ax) + px[y1 * w + x1] * ax
            return top * (1 - ay) + bot * ay
        }
    }

    /**
     * Le verre calé sur la monture autour de l'œil de [est], ou null si elle ne se voit pas.
     * [d] : demi-largeur du trait ; [toOther] : position de l'autre œil le long de la ligne des
     * yeux (0 s'il n'y en a pas).
     */
    private fun fit(img: Gray, est: Glasses.Lens, d: Float, toOther: Float): Glasses.Lens? {
        val c = cos(est.angle); val s = sin(est.angle)
        // Trait sombre au point (u, v) du repère du verre, dans la direction (du, dv).
        fun line(u: Float, v: Float, du: Float, dv: Float): Float {
            val x = est.cx + u * c - v * s; val y = est.cy + u * s + v * c
            val ox = (du * c - dv * s) * d; val oy = (du * s + dv * c) * d
            return max(0f, (img.at(x - ox, y - oy) + img.at(x + ox, y + oy)) / 2f - img.at(x, y))
        }
        // pu : traits verticaux le long de la ligne des yeux ; pv : traits horizontaux en travers.
        val ru = (est.rx * 1.7f).roundToInt(); val rv = (est.ry * 1.7f).roundToInt()
        val pu = FloatArray(2 * ru + 1) { k ->
            var sum = 0f
            for (j in -4..4) sum += line((k - ru).toFloat(), est.ry * 0.1f * j, 1f, 0f)
            sum / 9f
        }
        val pv = FloatArray(2 * rv + 1) { k ->
            var sum = 0f
            for (j in -4..4) sum += line(est.rx * 0.1f * j, (k - rv).toFloat(), 0f, 1f)
            sum / 9f
        }
        // Chaque côté : le trait le plus marqué de sa plage, s'il ressort nettement du fond.
        fun side(from: Float, to: Float, mid: Int, at: (Int) -> Float): Float? {
            val lo = mid + from.roundToInt(); val hi = mid + to.roundToInt()
            val vals = (lo..hi).map(at)
            val best = (lo..hi).maxByOrNull(at) ?: return null
            val floor = vals.sorted()[vals.size / 2] + 1f
            return if (at(best) >= MIN_EDGE && at(best) >= floor * MIN_CONTRAST) (best - mid).toFloat() else null
        }
        val nose = abs(toOther) * 0.48f
        val left = side(if (toOther < 0) max(-nose, -est.rx * 1.6f) else -est.rx * 1.6f, -est.rx * 0.55f, ru, LeftLookup(pu))
        val right = side(est.rx * 0.55f, if (toOther > 0) min(nose, est.rx * 1.6f) else est.rx * 1.6f, ru, RightLookup(pu))
        val top = side(-est.ry * 1.6f, -est.ry * 0.55f, rv, TopLookup(pv))
        val bottom = side(est.ry * 0.55f, est.ry * 1.6f, rv, BottomLookup(pv))
        if (left == null || right == null || top == null || bottom == null) return null
        val rx = (right - left) / 2f; val ry = (bottom - top) / 2f
        // Un cadre invraisemblable (trop plat, trop haut, loin de l'œil) n'est pas une monture.
        if (ry / rx !in 0.4f..1.1f) return null
        val du = (left + right) / 2f; val dv = (top + bottom) / 2f
        if (abs(du) > rx * 0.5f || abs(dv) > ry * 0.6f) return null
        val box = Glasses.Lens(est.cx + du * c - dv * s, est.cy + du * s + dv * c, rx, ry, est.angle, true)
        return box.copy(radial = profile(img, box, d))
    }

    /**
     * Profil radial de la monture : dans chaque direction, le trait le plus sombre autour du
     * contour de la superellipse ; une direction sans trait net garde la superellipse. Lissé.
     */
    private fun profile(img: Gray, l: Glasses.Lens, d: Float): FloatArray {
        val c = cos(l.angle); val s = sin(l.angle)
        val raw = FloatArray(RAYS) { k ->
            val t = (2 * PI * k / RAYS).toFloat()
            val dx = l.rx * cos(t); val dy = l.ry * sin(t)
            val r0 = 1f / seRho(cos(t), sin(t), SHAPE_N)
            val len = hypot(dx, dy)
            val ux = (dx * c - dy * s) / len; val uy = (dx * s + dy * c) / len
            var best = r0; var bestV = MIN_EDGE
            var r = r0 * 0.8f
            while (r <= r0 * 1.2f) {
                val x = l.cx + (dx * c - dy * s) * r; val y = l.cy + (dx * s + dy * c) * r
                val v = (img.at(x - ux * d, y - uy * d) + img.at(x + ux * d, y + uy * d)) / 2f - img.at(x, y)
                if (v > bestV) { bestV = v; best = r }
                r += 0.5f / len
            }
            best
        }
        // Médiane glissante sur trois directions : un reflet isolé ne creuse pas le verre.
        return FloatArray(RAYS) { k ->
            floatArrayOf(raw[(k + RAYS - 1) % RAYS], raw[k], raw[(k + 1) % RAYS]).sorted()[1]
        }
    }
}
