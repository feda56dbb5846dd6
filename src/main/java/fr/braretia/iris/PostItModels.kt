package fr.braretia.iris

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * Modèles de post-it : chaque maquette normalisée (image carrée dépliée) apprise par l'app.
 *
 * Tout est local : les images vivent dans `filesDir/postits/` et l'index dans `modeles.json`.
 * Rien ne quitte l'appareil. On y stocke une image dépliée (carrée, luminosité homogénéisée).
 *
 * `detect` trouve les coins dans une image, et `rectify` en tire l'image dépliée.
 * La détection se fait en une seule passe sur une image réduite.
 */
object PostItModels {

    /** Taille de l'image dépliée stockée (px), carrée. */
    const val SIZE = 640

    data class Model(val id: String, val name: String)

    @Volatile private var app: Context? = null
    private val cache = HashMap<String, Bitmap>()

    fun init(ctx: Context) {
        // Only the first call counts. The application context is kept so no Activity is held.
        if (app == null) app = ctx.applicationContext
    }

    private fun dir(): File? = app?.let {
        File(it.filesDir, "postits").apply { mkdirs() }
    }

    private fun index(): File? = dir()?.let { File(it, "modeles.json") }

    /** Maquettes enregistrées, dans l'ordre de mémorisation. Une entrée orpheline est ignorée. */
    fun list(): List<Model> = try {
        val f = index()
        // A read or parse error of the file makes list() return an empty list; a malformed entry
        // is left out alone, so a rewrite keeps the others.
        val arr = JSONArray(if (f != null && f.exists()) f.readText() else "[]")
        val all = (0 until arr.length()).mapNotNull { try {
            val o = arr.getJSONObject(it)
            Model(o.getString("id"), o.optString("name", "Post-it"))
        } catch (_: Exception) { null } }
        all.filter { File(dir(), "${it.id}.png").exists() }
    } catch (e: Exception) {
        emptyList()
    }

    private fun write(l: List<Model>) {
        val f = index() ?: return
        val arr = JSONArray(l.map { JSONObject().put("id", it.id).put("name", it.name) })
        f.writeText(arr.toString())
    }

    /** L'image dépliée d'une maquette (cachée), ou null si elle n'existe pas. */
    fun load(id: String?): Bitmap? {
        if (id.isNullOrEmpty()) return null
        // Access to the cache is serialized. Entries stay until delete(), and a failed decode is
        // not cached, so it is retried.
        synchronized(cache) {
            cache[id]?.let { return it }
            val d = dir() ?: return null
            val f = File(d, "$id.png")
            if (!f.exists()) return null
            return BitmapFactory.decodeFile(f.absolutePath)
                ?.also { cache[id] = it }
        }
    }

    /** Enregistre une maquette dépliée et le retient dans l'index. Renvoie son identifiant. */
    fun save(name: String, bmp: Bitmap): String {
        val id = "m" + System.currentTimeMillis()
        val f = File(dir(), "$id.png")
        FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The PNG is written before the index update because list() drops entries whose image is
        // missing.
        write(list() + Model(id, name.ifBlank { "Post-it" }))
        return id
    }

    fun rename(id: String, name: String) = write(list().map {
        // A blank name keeps the previous one.
        if (it.id == id) it.copy(name = name.ifBlank { it.name }) else it
    })

    fun delete(id: String) {
        // The image is removed first. list() then drops the entry anyway, and the filter also
        // drops it.
        File(dir(), "$id.png").delete()
        synchronized(cache) { cache.remove(id) }
        write(list().filter { it.id != id })
    }

    // ---------------------------------------------------------------- détection

    private fun hsv(c: Int): FloatArray {
        val r = (c shr 16 and 0xFF) / 255f
        val g = (c shr 8 and 0xFF) / 255f
        val b = (c and 0xFF) / 255f
        val mx = maxOf(r, g, b)
        val mn = minOf(r, g, b)
        val d = mx - mn
        var h = when {
            d < 1e-6f -> 0f
            // Kotlin's % keeps the sign, so this can be negative; the +360 below folds it back
            // into [0, 360).
            mx == r -> 60f * (((g - b) / d) % 6f)
            mx == g -> 60f * (((b - r) / d) + 2f)
            else -> 60f * (((r - g) / d) + 4f)
        }
        if (h < 0f) h += 360f
        return floatArrayOf(h, if (mx > 0f) d / mx else 0f, mx)
    }

    private fun hueDist(a: Float, b: Float): Float {
        // Wraps around 0/360, so 350° and 10° are 20° apart.
        val d = abs(a - b) % 360f
        return minOf(d, 360f - d)
    }

    /**
     * Poids de luminosité d'un pixel : nul sous la moitié de la luminosité de référence [f], puis
     * quadratique. Multiplié par la saturation, il favorise les zones à la fois colorées et claires.
     */
    private fun bright(fs: FloatArray, f: Float, i: Int): Float {
        val b = ((fs[i] / f) - 0.5f).coerceAtLeast(0f)
        return b * b
    }

    /** Coins (tl, tr, br, bl, en px) du post-it le plus probable, ou null. */
    fun detectQuad(px: IntArray, w: Int, h: Int): FloatArray? {
        val n = w * h
        val hue = FloatArray(n)
        val sat = FloatArray(n)
        val vv = FloatArray(n)
        for (i in 0 until n) {
            val t = hsv(px[i]); hue[i] = t[0]; sat[i] = t[1]; vv[i] = t[2]
        }

        // Luminosité de référence : le 99e percentile. Le plancher (0,2) évite qu'une scène sombre
        // donne un poids démesuré aux pixels à peine éclairés.
        val svv = vv.copyOf().apply { sort() }
        // At n = 97,200 the index is 96,228. It is clamped to n - 1 so a tiny image cannot
        // overrun.
        val maxV = svv[(n * 0.99).toInt().coerceAtMost(n - 1)].coerceAtLeast(0.2f)

        val coloured: (Int) -> Boolean = { i -> sat[i] > 0.22f && vv[i] > 0.30f }

        // 1) La couleur dominante, pondérée par saturation, luminosité et proximité du centre,
        //    via 36 bacs de 10°.
        val bins = FloatArray(36)
        for (i in 0 until n) {
            if (coloured(i)) {
                val x = (i % w) - w / 2f; val y = (i / w) - h / 2f
                // The weight is 1 at the centre and 0.5 where x²+y² equals 0.12·(w²+h²).
                val centre = 1f / (1f + (x * x + y * y) / (0.12f * (w * w + h * h)))
                bins[(hue[i] / 10f).toInt().coerceIn(0, 35)] += sat[i] * bright(vv, maxV, i) * centre
            }
        }
        // Lissage circulaire : chaque bac compte aussi la moitié de ses deux voisins, pour qu'une
        // teinte à cheval sur deux bacs ne soit pas sous-estimée.
        var best = 0
        fun smoothed(k: Int) = bins[k] + (bins[(k + 35) % 36] + bins[(k + 1) % 36]) * 0.5f
        for (k in 1 until 36) if (smoothed(k) > smoothed(best)) best = k

        val hDom: Float
        // No coloured weight at all means there is no usable hue, so detection falls back to
        // brightness alone.
        if (bins.sum() <= 0f) {
            return brightQuad(vv, w, h)
        } else {
            // Teinte dominante : moyenne circulaire pondérée des teintes à moins de 20° du bac retenu.
            var sx0 = 0.0; var cx0 = 0.0
            for (i in 0 until n) {
                if (coloured(i) && hueDist(hue[i], best * 10f + 5f) < 20f) {
                    val rad = Math.toRadians(hue[i].toDouble())
                    val wgt = (sat[i] * bright(vv, maxV, i)).toDouble()
                    cx0 += cos(rad) * wgt; sx0 += sin(rad) * wgt
                }
            }
            // A circular mean, so hues of 355° and 5° average to 0° rather than 180°.
            hDom = Math.toDegrees(atan2(sx0, cx0)).let { ((it + 360) % 360).toFloat() }
        }

        // 2) Pixels à moins de 14° de la dominante : on en tire les percentiles de saturation (75e)
        //    et de luminosité (95e) qui fixent les seuils du masque.
        val sSamples = ArrayList<Float>(); val vSamples = ArrayList<Float>()
        for (i in 0 until n) {
            if (coloured(i) && hueDist(hue[i], hDom) < 14f) { sSamples.add(sat[i]); vSamples.add(vv[i]) }
        }
        if (sSamples.isEmpty()) return brightQuad(vv, w, h)
        sSamples.sort(); vSamples.sort()
        val satMax = sSamples[(sSamples.size * 0.75).toInt().coerceAtMost(sSamples.size - 1)]
        val valMax = vSamples[(vSamples.size * 0.95).toInt().coerceAtMost(vSamples.size - 1)]

        // 3) Masque : saturation au-dessus de la moitié du 75e percentile (plancher 0,15), luminosité
        //    au-dessus de 72 % du 95e percentile, teinte à moins de 22° de la dominante.
        val mask = BooleanArray(n) { i ->
            sat[i] > max(0.15f, satMax * 0.5f) && vv[i] > valMax * 0.72f
                && hueDist(hue[i], hDom) < 22f
        }
        return quadFromMask(mask, w, h) ?: brightQuad(vv, w, h)
    }

    /**
     * Repli quand la couleur ne suffit pas. On sépare au SEUIL OTSU (maximise la variance
     * inter-classes) le clair du sombre, si les deux classes diffèrent assez en luminosité.
     */
    private fun brightQuad(v: FloatArray, w: Int, h: Int): FloatArray? {
        val hist = IntArray(64); val n = v.size
        // A 64-bin histogram of brightness, with values in 0..1.
        for (x in v) hist[(x * 63).toInt().coerceIn(0, 63)]++
        var total = 0.0
        for (i in 0 until 64) total += i * hist[i]
        var w1 = 0; var s1 = 0.0; var bestI = 32; var best = 0.0
        for (i in 0 until 64) {
            w1 += hist[i]; if (w1 == 0) continue
            val w2 = n - w1; if (w2 == 0) break
            s1 += i * hist[i]
            val d = (s1 / w1) - ((total - s1) / w2)
            val between = w1.toDouble() * w2 * d * d
            if (between > best) { best = between; bestI = i }
        }
        // Pixels in bin bestI and below are dark and the rest are bright. The +0.5 places the
        // threshold between bins.
        val t = (bestI + 0.5f) / 63f
        var bsum = 0.0; var dsum = 0.0; var bc = 0; var dc = 0
        for (x in v) if (x > t) { bsum += x; bc++ } else { dsum += x; dc++ }
        // Returns null when either class is empty or the class means differ by less than 0.25,
        // because the image is too uniform to separate a note.
        if (bc == 0 || dc == 0 || (bsum / bc) - (dsum / dc) < 0.25) return null
        return quadFromMask(BooleanArray(n) { v[it] > t }, w, h)
    }

    private fun quadFromMask(mask: BooleanArray, w: Int, h: Int): FloatArray? {
        val n = w * h
        val m = BooleanArray(n)
        // A 3×3 dilation joins pixels split by one-pixel gaps, such as glare or text, into a
        // single component.
        for (y in 0 until h) for (x in 0 until w) {
            var any = false
            for (dy in -1..1) for (dx in -1..1) {
                val xx = x + dx; val yy = y + dy
                if (xx in 0 until w && yy in 0 until h && mask[yy * w + xx]) { any = true; break }
            }
            m[y * w + x] = any
        }

        val seen = BooleanArray(n); val stack = IntArray(n)
        var blob: IntArray? = null; var bestScore = 0.0
        // Composantes 4-connexes du masque dilaté ; on garde la mieux notée.
        for (start in 0 until n) {
            if (!m[start] || seen[start]) continue
            // Pixels are marked seen when pushed, so each one is pushed at most once and a stack
            // of size n cannot overflow.
            var top = 0; stack[top++] = start; seen[start] = true
            val cur = ArrayList<Int>()
            while (top > 0) {
                val p = stack[--top]; cur.add(p)
                val x = p % w; val y = p / w
                if (x > 0 && m[p - 1] && !seen[p - 1]) { seen[p - 1] = true; stack[top++] = p - 1 }
                if (x < w - 1 && m[p + 1] && !seen[p + 1]) { seen[p + 1] = true; stack[top++] = p + 1 }
                if (y > 0 && m[p - w] && !seen[p - w]) { seen[p - w] = true; stack[top++] = p - w }
                if (y < h - 1 && m[p + w] && !seen[p + w]) { seen[p + w] = true; stack[top++] = p + w }
            }
            // Components outside 0.5 % to 70 % of the frame are skipped. For 360×270 (97,200 px)
            // that keeps 486 to 68,040 pixels.
            if (cur.size < n / 200 || cur.size > n * 0.7) continue
            // Score = taille, pénalisée si la tache est loin du CENTRE de l'image.
            val mx = cur.sumOf { (it % w).toDouble() } / cur.size
            val my = cur.sumOf { (it / w).toDouble() } / cur.size
            val dc = kotlin.math.sqrt((mx - w / 2.0) * (mx - w / 2.0) + (my - h / 2.0) * (my - h / 2.0)) /
                kotlin.math.sqrt(w * w / 4.0 + h * h / 4.0)
            val score = cur.size * (1.0 - 0.6 * dc)
            if (score > bestScore) { blob = cur.toIntArray(); bestScore = score }
        }
        val b = blob ?: return null
        // The winner must also cover at least 1/60 of the frame, which is 1,620 px at 360×270.
        if (b.size < n / 60) return null

        // On teste des rotations de 0 à 85° par pas de 5° : pour chacune, les quatre points extrêmes
        // selon les diagonales forment un quadrilatère, et l'on garde celui d'AIRE MAXIMALE.
        var best = 0f; var bestQuad: FloatArray? = null
        for (deg in 0 until 90 step 5) {
            val a = Math.toRadians(deg.toDouble()); val ca = cos(a).toFloat(); val sa = sin(a).toFloat()
            val vals = FloatArray(4) { -Float.MAX_VALUE }; val idx = IntArray(4)
            for (p in b) {
                val x = (p % w).toFloat(); val y = (p / w).toFloat()
                // Each rotation tests another pair of diagonal directions. Over 0–85° the four
                // extremes can match corners of a note tilted at any angle.
                val u = x * ca + y * sa; val t = -x * sa + y * ca
                val s = floatArrayOf(-u - t, u - t, u + t, -u + t)
                for (k in 0 until 4) if (s[k] > vals[k]) { vals[k] = s[k]; idx[k] = p }
            }
            val q = FloatArray(8) { i -> if (i % 2 == 0) (idx[i / 2] % w).toFloat() else (idx[i / 2] / w).toFloat() }
            val a2 = area(q)
            if (a2 > best) { best = a2; bestQuad = q }
        }
        val quad = bestQuad ?: return null
        // Si l'aire du quadrilatère est trop petite devant le nombre de pixels de la tache, ce n'est
        // pas un post-it : on s'abstient.
        if (best < b.size * 0.75f) return null
        return order(quad)
    }

    fun area(q: FloatArray): Float {
        var a = 0f
        for (i in 0 until 4) {
            val j = (i + 1) % 4
            a += q[i * 2] * q[j * 2 + 1] - q[j * 2] * q[i * 2 + 1]
        }
        // Shoelace formula. The absolute value makes the result independent of winding direction.
        return kotlin.math.abs(a) / 2f
    }

    /** Ordre canonique tl, tr, br, bl : par angle autour du centre. */
    fun order(q: FloatArray): FloatArray {
        val cx = (q[0] + q[2] + q[4] + q[6]) / 4f
        val cy = (q[1] + q[3] + q[5] + q[7]) / 4f
        // In image coordinates y points down, so atan2 gives about -135° for tl, -45° for tr, 45°
        // for br and 135° for bl. Ascending order is therefore tl, tr, br, bl.
        val idx = (0..3).sortedBy { atan2((q[it * 2 + 1] - cy).toDouble(), (q[it * 2] - cx).toDouble()).toFloat() }
        return FloatArray(8) { i -> q[idx[i / 2] * 2 + (i % 2)] }
    }

    /**
     * Rétrécit le quadrilatère vers son centre : chaque coin avance de la fraction [d] de sa distance
     * au centre. Évite de déplier aussi un morceau du fond au bord du post-it.
     */
    fun inset(q: FloatArray, d: Float): FloatArray {
        val cx = (q[0] + q[2] + q[4] + q[6]) / 4f
        val cy = (q[1] + q[3] + q[5] + q[7]) / 4f
        return FloatArray(8) { i ->
            val v = q[i]
            // d = 0 leaves the corners unchanged and d = 1 collapses them onto the centre. 0.015
            // moves each corner 1.5 % of the way in.
            v + (if (i % 2 == 0) cx - v else cy - v) * d
        }
    }

    /**
     * Quadrilatère du post-it dans [src], ou null s'il n'y en a pas. Renvoie des coordonnées en px
     * de l'image RÉELLE, déjà réparties tl, tr, br, bl.
     */
    fun detect(src: Bitmap): FloatArray? {
        // Scale so the longer side is at most 360 px and never enlarge. A 4000×3000 photo gives ds
        // = 0.09 and a 360×270 working image; the corners are divided by ds on the way back.
        val ds = minOf(1f, 360f / maxOf(src.width, src.height))
        val sw = (src.width * ds).roundToInt().coerceAtLeast(8)
        val sh = (src.height * ds).roundToInt().coerceAtLeast(8)
        val scaled = Bitmap.createScaledBitmap(src, sw, sh, true)
        val px = IntArray(sw * sh)
        scaled.getPixels(px, 0, sw, 0, 0, sw, sh)
        // createScaledBitmap can hand back src itself when the size is unchanged, so only a
        // separate copy is recycled; recycling src would break the caller's bitmap.
        if (scaled != src) scaled.recycle()
        val q = detectQuad(px, sw, sh) ?: return null
        return FloatArray(8) { q[it] / ds }
    }

    /** Déplie [src] selon [q] (coins tl,tr,br,bl en px de [src]) en image carrée [SIZE]. */
    fun rectify(src: Bitmap, q: FloatArray): Bitmap {
        val out = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        // `inset` écarte l'échantillonnage du bord même du post-it.
        val inner = inset(q, 0.015f)
        val m = Matrix()
        // Quadrilatère de [src] → carré de sortie.
        m.setPolyToPoly(
            inner, 0,
            floatArrayOf(0f, 0f, SIZE.toFloat(), 0f, SIZE.toFloat(), SIZE.toFloat(), 0f, SIZE.toFloat()), 0, 4,
        )
        Canvas(out).drawBitmap(src, m, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))

        // Luminosité homogène : on ramène le 90e percentile de luminance vers 232, avec un gain
        // borné entre 0,8 et 1,9.
        val px = IntArray(SIZE * SIZE)
        out.getPixels(px, 0, SIZE, 0, 0, SIZE, SIZE)
        normalize(px)
        out.setPixels(px, 0, SIZE, 0, 0, SIZE, SIZE)
        return out
    }

    fun normalize(px: IntArray) {
        val lums = IntArray(px.size) { lumOf(px[it]) }
        val sorted = lums.sorted()
        val p90 = sorted[(sorted.size * 0.9).toInt().coerceAtMost(sorted.size - 1)]
        // For example, p90 = 160 gives k = 1.45. A black image, with p90 clamped to 1, would give
        // 232 and is capped at 1.9.
        val k = (232f / p90.coerceAtLeast(1)).coerceIn(0.8f, 1.9f)
        for (i in px.indices) {
            val c = px[i]
            val r = (((c shr 16) and 0xFF) * k).roundToInt().coerceIn(0, 255)
            val g = (((c shr 8) and 0xFF) * k).roundToInt().coerceIn(0, 255)
            val b = ((c and 0xFF) * k).roundToInt().coerceIn(0, 255)
            // The output is always opaque because alpha is forced to 0xFF.
            px[i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
    }

    /**
     * Rec. 601 luma weights in integer arithmetic, giving a result in 0..255.
     */
    private fun lumOf(c: Int) = (((c shr 16 and 0xFF) * 299) + ((c shr 8 and 0xFF) * 587) + ((c and 0xFF) * 114)) / 1000
}
