/*
 * Finds a ring in a photo and renders engraved text onto it. detect first asks hands for MediaPipe
 * landmarks. With hands found, it scans four finger segments with scanFinger for a stretch whose
 * colour departs from the finger. With none, or when the scan finds nothing, it uses
 * searchWithoutHand, a pixel search for elongated metal-coloured edges flanked by skin. A fixed
 * band on the ring finger is the last resort. A found band then goes through refine, which
 * measures metal against nearby skin and fits the ring's curved edge; Engraving wraps a text mask
 * around that band as a half cylinder and shades the photo pixels under it. report and lastScores
 * are shared state holding the diagnostics of the latest detect call.
 */
package fr.braretia.iris

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Gravure sur une bague : détection de l'anneau sur la photo (mains MediaPipe ou recherche directe),
 * affinage de la bande métallique et rendu de la gravure sur cette bande.
 */
object Ring {
    /**
     * Asset path handed to BaseOptions.setModelAssetPath, so the model is read from the app's
     * assets when the landmarker is first built.
     */
    private const val MODEL = "hand_landmarker.task"
    private const val TAG = "IrisZoom"

    /**
     * Cached by lm after the first successful build and reused by every later call; it stays null
     * while building fails, so each call tries again.
     */
    private var landmarker: HandLandmarker? = null

    /** Étapes de la dernière détection, pour l'utilisateur. */
    val report = ArrayList<String>()

    /** Dernier passage du scan : un score par doigt, pour le rapport. */
    private val lastScores = ArrayList<Float>()

    /**
     * Synchronized on the Ring object, so concurrent first calls build at most one landmarker. It
     * runs on the CPU in single-image mode, finds up to two hands, and lowers detection and
     * presence confidence to 0.3 so partly hidden hands still count.
     */
    @Synchronized private fun lm(ctx: Context): HandLandmarker? {
        landmarker?.let { return it }
        return try {
            val opts = HandLandmarker.HandLandmarkerOptions.builder()
                .setBaseOptions(BaseOptions.builder().setModelAssetPath(MODEL).setDelegate(Delegate.CPU).build())
                .setRunningMode(RunningMode.IMAGE)
                .setNumHands(2)
                .setMinHandDetectionConfidence(0.3f)
                .setMinHandPresenceConfidence(0.3f)
                .build()
            // The application context is used so the cached landmarker keeps no reference to a
            // short-lived context. Any Throwable while loading is logged and yields null, which
            // makes hands return an empty list and detect fall through to the direct search.
            HandLandmarker.createFromOptions(ctx.applicationContext, opts).also { landmarker = it }
        } catch (t: Throwable) {
            Log.e(TAG, "Mains : modèle indisponible", t); null
        }
    }

    /**
     * Liste des mains : chacune est la liste des landmarks MediaPipe, en pixels de la photo.
     * En cas d'échec, réessaie sur la photo entourée d'une marge grise, puis après rotation
     * d'un quart de tour dans les deux sens.
     */
    @Synchronized fun hands(ctx: Context, src: Bitmap): List<List<PointF>> {
        // With no model, no hands: callers treat this exactly like a photo with no hand in it.
        val det = lm(ctx) ?: return emptyList()
        // Caps the longer side at 1024 px and never enlarges. For example, a 4000×3000 photo gets
        // scale 0.256 and a 1024×768 working copy; sides never drop below 16 px.
        val scale = (1024f / Math.max(src.width, src.height).toFloat()).coerceAtMost(1f)
        val w = (src.width * scale).roundToInt().coerceAtLeast(16)
        val h = (src.height * scale).roundToInt().coerceAtLeast(16)
        var small = Bitmap.createScaledBitmap(src, w, h, true)
        // Ensures every attempt below works on an ARGB_8888 bitmap, whatever configuration the
        // scaled copy came out in.
        if (small.config != Bitmap.Config.ARGB_8888) small = small.copy(Bitmap.Config.ARGB_8888, false)

        // Landmarks come back normalised to 0..1 of the bitmap that was passed in. They are
        // multiplied by that bitmap's size, mapped through inv back into the small bitmap's frame,
        // then divided by scale to get photo pixels. Any exception counts as no hand.
        fun run(bmp: Bitmap, inv: Matrix): List<List<PointF>> = try {
            det.detect(BitmapImageBuilder(bmp).build()).landmarks().map { hand ->
                hand.map {
                    val p = floatArrayOf(it.x() * bmp.width, it.y() * bmp.height)
                    inv.mapPoints(p)
                    PointF(p[0] / scale, p[1] / scale)
                }
            }
        } catch (t: Throwable) { Log.e(TAG, "Mains : échec", t); emptyList() }

        // First attempt on the plain working copy, so the identity matrix is the inverse.
        var r = run(small, Matrix())
        if (r.isNotEmpty()) return r

        // on entoure la photo d'une marge grise et on réessaie
        val pw = (w * 1.8f).roundToInt(); val ph = (h * 1.8f).roundToInt()
        val padded = Bitmap.createBitmap(pw, ph, Bitmap.Config.ARGB_8888)
        val ox = (pw - w) / 2f; val oy = (ph - h) / 2f
        Canvas(padded).also { c -> c.drawColor(Color.rgb(128, 128, 128)); c.drawBitmap(small, ox, oy, null) }
        r = run(padded, Matrix().apply { postTranslate(-ox, -oy) })
        if (r.isNotEmpty()) { Log.i(TAG, "Mains : trouvées avec marge"); return r }

        // Last tries: a quarter turn each way, stopping at the first that finds a hand.
        for (deg in floatArrayOf(90f, -90f)) {
            val rot = Matrix().apply { postRotate(deg) }
            // createBitmap with a rotation matrix shifts the result so its bounds start at 0,0. rm
            // reproduces that same rotate-then-shift by rotating the box and translating by minus
            // its top-left, and its inverse maps rotated landmarks back. For 1024×768 at 90°, the
            // box spans x −768..0, so the shift is +768.
            val rotated = android.graphics.Bitmap.createBitmap(small, 0, 0, w, h, rot, true)
            val inv2 = Matrix()
            val rm = Matrix().apply { postRotate(deg) }
            val box = android.graphics.RectF(0f, 0f, w.toFloat(), h.toFloat())
            rm.mapRect(box); rm.postTranslate(-box.left, -box.top)
            rm.invert(inv2)
            r = run(rotated, inv2)
            if (r.isNotEmpty()) { Log.i(TAG, "Mains : trouvées après rotation ${deg.roundToInt()}°"); return r }
        }
        // All four attempts (plain, padded, +90°, −90°) found nothing.
        return emptyList()
    }

    /**
     * Recherche directe de la bague, sans main (gros plan où MediaPipe ne voit aucune main).
     *
     * Repère les pixels de teinte rougeâtre (peau) qui servent de référence, puis les arêtes fortes
     * dont la couleur tient du métal par rapport à cette référence. Les arêtes proches sont reliées
     * en composantes connexes ; on garde celles assez allongées dont le grand axe est bordé de part
     * et d'autre par la teinte de référence, et on prend la mieux notée.
     */
    fun searchWithoutHand(src: Bitmap): Band? {
        // Works at most 900 px on the longer side; the Band built below divides by scale to return
        // photo pixels.
        val scale = min(1f, 900f / max(src.width, src.height))
        val w = (src.width * scale).roundToInt().coerceAtLeast(8); val h = (src.height * scale).roundToInt().coerceAtLeast(8)
        val px = Bitmap.createScaledBitmap(src, w, h, true)
        val n = w * h
        val pix = IntArray(n); px.getPixels(pix, 0, w, 0, 0, w, h)
        // Per-pixel hue in degrees, saturation as chroma over max channel, and luminance with
        // 0.3/0.59/0.11 weights, all indexed y·w+x.
        val hue = FloatArray(n); val satu = FloatArray(n); val lum = FloatArray(n)
        val near = BooleanArray(n)
        for (i in 0 until n) {
            val r = Color.red(pix[i]); val g = Color.green(pix[i]); val b = Color.blue(pix[i])
            val mx = maxOf(r, g, b); val mn = minOf(r, g, b)
            val c = (mx - mn).toFloat(); val l = 0.3f * r + 0.59f * g + 0.11f * b
            // Hue by sextant of the largest channel. The 1e-3 avoids dividing by zero on grey
            // pixels, and the red branch's remainder can be negative, which the +360 below
            // corrects.
            var hu = when (mx) {
                r -> ((g - b) / (c + 1e-3f)) % 6f
                g -> (b - r) / (c + 1e-3f) + 2f
                else -> (r - g) / (c + 1e-3f) + 4f
            } * 60f
            if (hu < 0f) hu += 360f
            hue[i] = hu; satu[i] = if (mx > 0) c / mx else 0f; lum[i] = l
            // teinte de référence : rougeâtre, saturation et luminosité moyennes
            near[i] = (hu < 32f || hu > 345f) && satu[i] in 0.12f..0.6f && l in 60f..245f && r > g && g >= b - 5
        }
        // Indices of reference-tone pixels; their medians serve as the skin reference and their
        // edge strength sets the edge threshold.
        val cand = ArrayList<Int>(); for (i in 0 until n) if (near[i]) cand.add(i)
        // Fewer than 2 % reference pixels means no usable skin, so no search. For example, a
        // 900×675 image needs 12150 such pixels.
        if (cand.size < n / 50) return null
        // Skin reference (luminance, saturation, hue) later passed to metalScore, so metal is
        // judged relative to this photo's skin.
        val lumS = medianAt(cand, lum); val satS = medianAt(cand, satu); val hueS = medianAt(cand, hue)
        // arêtes : gradient de luminance, lissé par une moyenne locale
        val edge = FloatArray(n)
        // Central differences; the one-pixel border keeps an edge value of 0.
        for (y in 1 until h - 1) for (x in 1 until w - 1) {
            val i = y * w + x
            val gx = lum[i + 1] - lum[i - 1]; val gy = lum[i + w] - lum[i - w]
            edge[i] = hypot(gx.toDouble(), gy.toDouble()).toFloat()
        }
        // Radius 4 gives a 9×9 mean, spreading thin edges into a band a few pixels wide.
        val edgeSm = boxMean(edge, w, h, 4)
        // seuil relatif à l'image : quatre fois la médiane des arêtes sur les pixels de référence
        val edgeSorted = cand.map { edgeSm[it] }.sorted(); val edgeMed = edgeSorted[cand.size / 2]
        val edgeCut = maxOf(10f, edgeMed * 4f)
        val thinSeed = BooleanArray(n)
        for (i in 0 until n) {
            // A seed pixel needs both a strong smoothed edge and a metal score above 0.3 against
            // the skin reference.
            thinSeed[i] = edgeSm[i] > edgeCut &&
                metalScore(Color.red(pix[i]), Color.green(pix[i]), Color.blue(pix[i]), lumS, satS, hueS) > 0.3f
        }
        // fermeture : dilate les arêtes de 2 px pour relier les morceaux voisins
        val closed = BooleanArray(n)
        // Each seed marks its 5×5 neighbourhood. Closed pixels only link seeds into one component;
        // they never count in its statistics.
        for (y in 0 until h) for (x in 0 until w) if (thinSeed[y * w + x])
            for (yy in max(0, y - 2)..min(h - 1, y + 2)) for (xx in max(0, x - 2)..min(w - 1, x + 2)) closed[yy * w + xx] = true
        // composantes connexes (fermeture, mais seules les arêtes comptent dans l'axe)
        val seen = BooleanArray(n)
        var best: Band? = null; var bestScore = 0f
        // Iterative depth-first flood fill over 4-neighbours of closed pixels. Marking seen when
        // pushing keeps each pixel on the stack at most once.
        for (start in 0 until n) {
            if (!closed[start] || seen[start]) continue
            val comp = ArrayList<Int>(); val stack = ArrayDeque<Int>()
            stack.add(start); seen[start] = true
            while (stack.isNotEmpty()) {
                val i = stack.removeLast()
                // Only seed pixels join comp, so the centroid and axis ignore the dilated fill.
                if (thinSeed[i]) comp.add(i)
                val x = i % w; val y = i / w
                if (x > 0 && closed[i - 1] && !seen[i - 1]) { seen[i - 1] = true; stack.add(i - 1) }
                if (x < w - 1 && closed[i + 1] && !seen[i + 1]) { seen[i + 1] = true; stack.add(i + 1) }
                if (y > 0 && closed[i - w] && !seen[i - w]) { seen[i - w] = true; stack.add(i - w) }
                if (y < h - 1 && closed[i + w] && !seen[i + w]) { seen[i + w] = true; stack.add(i + w) }
            }
            // Components with fewer than 15 seed pixels are too small to be a ring edge.
            if (comp.size < 15) continue
            // le centre vient des arêtes seules
            var mx = 0.0; var my = 0.0; for (i in comp) { mx += i % w; my += i / w }
            mx /= comp.size; my /= comp.size
            // grand axe par les moments d'ordre deux
            var cxx = 0.0; var cyy = 0.0; var cxy = 0.0
            // Second-order central moments form a 2×2 covariance; l1 ≥ l2 are its eigenvalues from
            // trace and determinant, clamped so rounding cannot make them negative.
            for (i in comp) { val dx = (i % w) - mx; val dy = (i / w) - my; cxx += dx * dx; cyy += dy * dy; cxy += dx * dy }
            cxx /= comp.size; cyy /= comp.size; cxy /= comp.size
            val tr = cxx + cyy; val det = cxx * cyy - cxy * cxy
            val disc = sqrt(max(0.0, tr * tr / 4.0 - det))
            val l1 = tr / 2 + disc; val l2 = max(0.0, tr / 2 - disc)
            // The eigenvector of l1 is (cxy, l1 − cxx), hence atan2(l1 − cxx, cxy). With cxy near
            // zero, the axis is horizontal or vertical, whichever variance is larger.
            val ang0 = (if (abs(cxy) < 1e-9) { if (cxx >= cyy) 0.0 else Math.PI / 2 } else atan2(l1 - cxx, cxy)).toFloat()
            val length = (4 * sqrt(l1)).toFloat() // ±2σ dans l'échelle de travail
            // Thickness uses the minor axis the same ±2σ way and never drops below 3 px.
            val thick = max(3f, (4 * sqrt(l2)).toFloat())
            // Components shorter than 12 working pixels along their main axis are dropped.
            if (length < 12f) continue
            // de part et d'autre du grand axe, on doit retrouver la teinte de référence
            val ca = cos(ang0); val sa = sin(ang0)
            var hit = 0
            for (t in -3..3) {
                val ax = mx + ca * length * t / 8; val ay = my + sa * length * t / 8
                for (off in floatArrayOf(thick / 2 + 6, -thick / 2 - 6)) {
                    val px = (ax - sa * off).roundToInt(); val py = (ay + ca * off).roundToInt()
                    if (px in 0 until w && py in 0 until h && near[py * w + px]) hit++
                }
            }
            // au moins 30 % des 14 points
            if (hit / 14f < 0.3f) continue
            // The 30 % rule means at least 5 hits, since 4/14 ≈ 0.29. The score weighs size by
            // flanking: 200 seed pixels with 7 hits score 100.
            val score = comp.size * (hit.toFloat() / 14)
            if (score > bestScore) {
                bestScore = score
                // The angle turns a quarter turn so it runs across the edge, i.e. along the
                // finger. len is the thickness capped at half the length, and wid is the length
                // plus 5 %. The metal colour is the median over seed pixels and the skin colour
                // the median over reference pixels.
                best = Band((mx / scale).toFloat(), (my / scale).toFloat(), ang0 + (Math.PI / 2).toFloat(),
                    minOf(thick, length / 2) / scale, length / scale * 1.05f, medianColor(pix, comp),
                    found = true, score = score,
                    skin = medianColor(pix, cand))
            }
        }
        // Only the highest-scoring component survives; null means no component passed every test.
        if (best != null) Log.i(TAG, "Bague : recherche directe : anneau (score %.0f)".format(bestScore))
        return best
    }

    /**
     * Box mean via a summed-area table with a leading zero row and column. Windows are clipped at
     * the borders and divided by their true area, so a corner pixel with r=4 averages 25 values
     * rather than 81.
     */
    private fun boxMean(v: FloatArray, w: Int, h: Int, r: Int): FloatArray {
        val sat = DoubleArray((w + 1) * (h + 1))
        for (y in 0 until h) {
            var acc = 0.0
            // Each table row is the row above plus the running sum of the current image row.
            for (x in 0 until w) { acc += v[y * w + x]; sat[(y + 1) * (w + 1) + x + 1] = sat[y * (w + 1) + x + 1] + acc }
        }
        val out = FloatArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            val x0 = max(0, x - r); val x1 = min(w, x + r + 1); val y0 = max(0, y - r); val y1 = min(h, y + r + 1)
            // Inclusion–exclusion of four table corners gives the window sum in constant time.
            val s = sat[y1 * (w + 1) + x1] - sat[y0 * (w + 1) + x1] - sat[y1 * (w + 1) + x0] + sat[y0 * (w + 1) + x0]
            out[y * w + x] = (s / ((x1 - x0) * (y1 - y0))).toFloat()
        }
        return out
    }

    /**
     * Same luminance weights as the rest of the file; Engraving uses it only for its log line.
     */
    private fun lum(c: Int) = 0.3f * Color.red(c) + 0.59f * Color.green(c) + 0.11f * Color.blue(c)

    /** Détecte la bague sur la photo et remplit [report] ; null si rien n'a été trouvé. */
    fun detect(ctx: Context, src: Bitmap): Band? {
        // detect clears report after hands returns, so report always describes this call only.
        val t0 = System.currentTimeMillis()
        val hands = hands(ctx, src); report.clear(); report.add("photo ${src.width}×${src.height}")
        // No hand: direct search, then refine. The reported "épaisseur" is len, the extent along
        // the finger.
        if (hands.isEmpty()) {
            Log.i(TAG, "Bague : aucune main")
            report.add("aucune main reconnue (gros plan ?)")
            // Gros plan : pas de main → on cherche l'anneau directement dans la photo.
            val direct = searchWithoutHand(src)
            if (direct == null) { report.add("recherche directe : pas d'anneau"); return null }
            return refine(src, direct).also {
                report.add("recherche directe : anneau à %d,%d (épaisseur %d px)".format(it.cx.roundToInt(), it.cy.roundToInt(), it.len.roundToInt()))
                Log.i(TAG, "Bague : anneau trouvé sans la main en %.0f,%.0f".format(it.cx, it.cy))
            }
        }
        report.add("${hands.size} main(s)")
        // scanFinger appends one score for every finger whose segment is at least 15 px long, so
        // the log shows each scanned finger's best score, including rejected ones.
        lastScores.clear()
        var best: Band? = null; var fallback: Band? = null
        for (hand in hands) {
            // Logs the wrist and, for the index, middle, ring and little fingers, the base knuckle
            // and the next joint (MediaPipe landmark numbering).
            Log.i(TAG, "Bague : main " + intArrayOf(0, 5, 6, 9, 10, 13, 14, 17, 18).joinToString(" ") {
                val p = hand[it]; "${p.x.roundToInt()},${p.y.roundToInt()}"
            })
            // écart moyen entre les jointures de la paume
            val spans = listOf(5 to 9, 9 to 13, 13 to 17).map { (a, b) ->
                hypot((hand[b].x - hand[a].x).toDouble(), (hand[b].y - hand[a].y).toDouble()).toFloat() }
            // Mean distance between neighbouring knuckles, used as a finger-width scale for this
            // hand.
            val span = spans.average().toFloat()
            // main trop petite dans la photo : ignorée
            if (!(span < maxOf(src.width, src.height) * 0.012f)) {
                // Each finger is scanned from its base knuckle to the next joint and weighted by
                // its entry in PRIORS.
                for ((f, b) in FINGERS.withIndex()) {
                    val band = scanFinger(src, hand[b.first], hand[b.second], span, PRIORS[f])
                    // best is the highest score across all hands and fingers; the prior is already
                    // inside that score.
                    if (band != null && (best == null || band.score > best.score)) best = band
                    // repli : bande posée à 38 % de l'annulaire
                    if (f == 2 && fallback == null) {
                        val a = hand[b.first]; val bb = hand[b.second]
                        val d = hypot((bb.x - a.x).toDouble(), (bb.y - a.y).toDouble()).toFloat()
                        val band = min(0.85f * span, d * 0.55f)
                        fallback = Band(a.x + (bb.x - a.x) * 0.38f, a.y + (bb.y - a.y) * 0.38f,
                            atan2((bb.y - a.y).toDouble(), (bb.x - a.x).toDouble()).toFloat(), d * 0.20f, band * 1.05f, Color.rgb(200, 170, 90), false)
                    }
                }
            }
        }
        Log.i(TAG, "Bague : scores des doigts " + lastScores.joinToString(" ") { "%.0f".format(it) })
        Log.i(TAG, "Bague : ${hands.size} main(s), " + (best?.let { "bague trouvée (score %.1f, %d×%d px)".format(it.score, it.len.roundToInt(), it.wid.roundToInt()) } ?: "aucune bague") + " (${System.currentTimeMillis() - t0} ms)")
        // Only the winning band is refined; refine may shift it along the finger and replace its
        // thickness and curvature.
        best = best?.let { refine(src, it) }
        report.add(best?.let { "anneau à %d,%d, épaisseur %d px, largeur %d px".format(it.cx.roundToInt(), it.cy.roundToInt(), it.len.roundToInt(), it.wid.roundToInt()) }
            ?: "main trouvée mais pas d'anneau (scores ${lastScores.joinToString(" ") { "%.0f".format(it) }})")
        // Hands were found but no finger scored, so the direct search is tried on the whole photo
        // as well.
        if (best == null) best = searchWithoutHand(src)?.let { refine(src, it) }
            ?.also { report.add("recherche directe : anneau à %d,%d".format(it.cx.roundToInt(), it.cy.roundToInt())) }
        // The fallback is returned only when both searches fail, unrefined, still marked
        // found=false and with no skin statistics.
        val fin = best ?: fallback
        // Masking with 0xFFFFFF drops the alpha byte, leaving six hex digits for the skin colour.
        fin?.let { Log.i(TAG, "Bague : bande %.1f %.1f %.4f %.1f %.1f peau %06X photo %dx%d".format(it.cx, it.cy, it.angle, it.len, it.wid, it.skin and 0xFFFFFF, src.width, src.height)) }
        return fin
    }

    /**
     * Balaye l'axe d'un doigt (de [a] vers [b]) et cherche le tronçon dont la couleur s'écarte
     * de celle du doigt : c'est l'anneau. Renvoie la bande la mieux notée, ou null.
     */
    private fun scanFinger(src: Bitmap, a: PointF, b: PointF, span: Float, anatomy: Float): Band? {
        // u is the unit vector from knuckle a to joint b and v is perpendicular to it; samples
        // march along u and spread along v.
        val nx = b.x - a.x; val ny = b.y - a.y; val len = hypot(nx.toDouble(), ny.toDouble()).toFloat()
        // Segments under 15 px return before any score is recorded.
        if (len < 15f) return null
        val ux = nx / len; val uy = ny / len; val vx = -uy; val vy = ux
        // Estimated finger width: the smaller of 0.85 knuckle spacing and 60 % of the segment.
        val d = minOf(0.85f * span, 0.60f * len)

        // 80 échantillons de -5 % à 115 % de la longueur ; chacun moyenne 9 points en travers.
        val march = 80
        // Positions run from −0.05 to 1.15 of the segment in steps of 1.2/79 ≈ 0.015, so context
        // just past both joints is included.
        val ts = FloatArray(march) { it * 1.2f / 79 - 0.05f }
        val px = Array(march) { FloatArray(3) }
        val bright = FloatArray(march); val nr = FloatArray(march); val ng = FloatArray(march); val nb = FloatArray(march)
        val lumaStd = ArrayList<Float>()
        for (k in 0 until march) {
            val t = ts[k]
            val cx = a.x + ux * len * t; val cy = a.y + uy * len * t
            var sr = 0f; var sg = 0f; var sb = 0f; var mx = 0f
            var sl = 0f; var sl2 = 0f; var sc = 0f
            // Nine points across the finger at −0.4d to +0.4d in steps of 0.1d, clamped to the
            // photo.
            for (w in -4..4) {
                val o = w / 4f * 0.4f * d
                val x = (cx + vx * o).roundToInt().coerceIn(0, src.width - 1)
                val y = (cy + vy * o).roundToInt().coerceIn(0, src.height - 1)
                val c = src.getPixel(x, y); val r = Color.red(c); val gg = Color.green(c); val bb = Color.blue(c)
                val l = 0.3f * r + 0.59f * gg + 0.11f * bb
                sr += r; sg += gg; sb += bb; mx = maxOf(mx, l)
                // sc adds saturation (chroma over max). Luminance samples between 10 % and 100 %
                // of the segment feed lumaStd, a finger-wide texture reference.
                sl += l; sl2 += l * l; val mxc = maxOf(r, gg, bb); sc += (mxc - minOf(r, gg, bb)).toFloat() / maxOf(1, mxc); if (t > 0.10f && t < 1.00f) lumaStd.add(l)
            }
            // nr, ng and nb hold, per sample, the mean luminance, mean squared luminance and mean
            // saturation, not colour channels.
            px[k][0] = sr / 9; px[k][1] = sg / 9; px[k][2] = sb / 9
            bright[k] = mx
            nr[k] = sl / 9; ng[k] = sl2 / 9; nb[k] = sc / 9
        }
        // teinte de référence du doigt (médiane) et écart de chaque échantillon à cette teinte
        val base = FloatArray(3) { c -> medianOf(px.map { it[c] }) }
        val lumBase = medianOf(bright.toList())
        val lumMean = lumaStd.average().toFloat()
        // Finger luminance standard deviation; the +1 keeps the later ratio finite on a flat
        // finger.
        val lumStdv = sqrt(lumaStd.map { (it - lumMean) * (it - lumMean) }.average().toFloat()) + 1f
        // Colour distance from the finger plus 0.8 × brightness more than 15 above the median
        // peak, so highlights count toward metal. A distance of 20 with peak 200 against a median
        // of 150 gives 20 + 0.8·35 = 48.
        val dist = FloatArray(march) { k -> colorDistance(px[k], base) + max(0f, bright[k] - lumBase - 15f) * 0.8f }
        val medDist = medianOf(dist.toList())
        // The run threshold is the median distance plus 2.5 MAD, kept between 18 and 40. With a
        // median of 10, MAD 6 gives 15, raised to 18, so thr is 28; MAD 21 gives 52.5, capped at
        // 40, so thr is 50.
        val mad = medianOf(dist.map { abs(it - medDist) }) + 1f
        val thr = maxOf(18f, 2.5f * mad).coerceAtMost(40f) + medDist

        // ring = 5 and body = 3 samples: the finger colour is read in 5-sample windows that start
        // 3 samples away from each end of a run.
        val ring = (0.080f * march / 1.2f).toInt(); val body = (0.050f * march / 1.2f).toInt()
        var s0 = -1; var s1 = -1; var best = 0f
        // A run starts above thr and continues while the next sample stays above 0.75·thr, so a
        // brief dip does not split one ring in two.
        var k = 0; while (k < march) {
            if (dist[k] > thr) {
                var e = k; while (e + 1 < march && dist[e + 1] > thr * 0.75f) e++
                val width = ts[e] - ts[k] + 1.2f / march
                // Runs must cover 6 % to 40 % of the segment; the width adds one step, so a single
                // sample counts as about 0.015.
                if (width in 0.06f..0.40f) {
                    val mA = k - body - ring; val mB = k - body; val mC = e + 1 + body; val mD = e + 1 + body + ring
                    // Both context windows must fit within the samples, so runs too close to
                    // either end are skipped.
                    if (mA >= 0 && mD <= march) {
                        val before = avg(px, mA until mB); val after = avg(px, mC until mD)
                        val midDist = (k..e).map { dist[it] }.average().toFloat() - medDist
                        // splitOk requires the finger on both sides to look alike, relative to the
                        // run's contrast, and close to the finger median: the run must sit between
                        // two stretches of the same finger.
                        val splitOk = colorDistance(before, after) < 0.7f * midDist + 12f && colorDistance(before, base) < 45f && colorDistance(after, base) < 45f
                        val meanLumaMid = (k..e).map { nr[it] }.average().toFloat()
                        val meanSqLumaMid = (k..e).map { ng[it] }.average().toFloat()
                        // Luminance spread inside the run relative to the whole finger, clamped to
                        // 0.5–1.6 and then squared to 0.25–2.56, favours shiny, textured metal
                        // over flat shadow.
                        val lumaStdMid = sqrt(max(0f, meanSqLumaMid - meanLumaMid * meanLumaMid)); var lumaBoost = (lumaStdMid / lumStdv).coerceIn(0.5f, 1.6f)
                        val chromaMid = (k..e).map { nb[it] }.average()
                        lumaBoost *= lumaBoost
                        // Mean saturation under 0.06 cuts the score to 30 %. For example, midDist
                        // 30, width 0.1 (factor 1), split ok, ring-finger prior 1.5 and boost 1
                        // gives 45.
                        val gray = if (chromaMid < 0.060) 0.3f else 1f; val score = midDist * sqrt(width * 10) * (if (splitOk) 1f else 0.25f) * anatomy * lumaBoost * gray
                        if (score > best) { best = score; s0 = k; s1 = e }
                    }
                }
                // Scanning resumes after the run, so runs never overlap.
                k = e + 1
            } else k++
        }
        // The best score is logged even when the band is rejected below.
        lastScores.add(best)
        // Scores under 15 are treated as no ring on this finger.
        if (s0 < 0 || best < 15f) return null
        // t1 adds one step so the band covers the last sample of the run.
        val t0 = ts[s0]; val t1 = ts[s1] + 1.2f / march; val tc = (t0 + t1) / 2
        // couleur du métal (médiane du tronçon) et de la peau (médiane du doigt)
        val meta = (s0..s1).map { px[it] }.let { m -> Color.rgb(channelMedian(m, 0).roundToInt().coerceIn(0, 255), channelMedian(m, 1).roundToInt().coerceIn(0, 255), channelMedian(m, 2).roundToInt().coerceIn(0, 255)) }
        val skin = Color.rgb(base[0].roundToInt().coerceIn(0, 255), base[1].roundToInt().coerceIn(0, 255), base[2].roundToInt().coerceIn(0, 255))
        // The centre is the run midpoint and the angle runs along the finger. len is the run
        // length in pixels and wid is the finger width estimate times BAND_PAD.
        return Band(a.x + ux * len * tc, a.y + uy * len * tc, atan2(uy, ux), len * (t1 - t0), d * BAND_PAD, meta, found = true, score = best, skin = skin)
    }

    /**
     * Euclidean distance in RGB, 0 to about 441.
     */
    private fun colorDistance(a: FloatArray, b: FloatArray) =
        sqrt(((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2])).toDouble()).toFloat()

    /**
     * Per-channel mean over the given sample range; callers pass ranges already checked to be
     * inside the array.
     */
    private fun avg(px: Array<FloatArray>, r: IntRange): FloatArray {
        val o = FloatArray(3)
        for (c in 0 until 3) o[c] = r.map { px[it][c] }.average().toFloat()
        return o
    }

    private fun channelMedian(list: List<FloatArray>, c: Int) = medianOf(list.map { it[c] })

    /**
     * Any style other than 1 or 2, including 0 or negative values, uses the regular serif face.
     */
    fun typeface(style: Int): Typeface = when (style) {
        1 -> Fonts.hand(0)                                               // manuscrite
        2 -> Typeface.create("sans-serif-condensed", Typeface.BOLD)      // condensée grasse
        else -> Typeface.create(Typeface.SERIF, Typeface.NORMAL)         // serif
    }

    /** Aperçu de la gravure sur une bande dorée en dégradé. */
    fun preview(text: String, style: Int, wPx: Int, hPx: Int): Bitmap {
        // Draws a standalone preview: a vertical gold gradient with the text engraved on it,
        // independent of any photo.
        val bmp = Bitmap.createBitmap(wPx, hPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val h = hPx.toFloat(); val w = wPx.toFloat()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Four stops, dark–light–mid–dark from top to bottom, give the strip a rounded metallic
        // look.
        paint.shader = LinearGradient(0f, 0f, 0f, h,
            intArrayOf(Color.rgb(120, 90, 30), Color.rgb(250, 220, 140), Color.rgb(200, 160, 70), Color.rgb(110, 80, 25)),
            floatArrayOf(0f, 0.35f, 0.6f, 1f), Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, w, h, paint)
        // A quarter-turn angle puts the band axis vertical, so the text runs across the width. No
        // skin data is set, so Engraving covers every pixel fully.
        val band = Band(w / 2f, h / 2f, (Math.PI / 2).toFloat(), h * 0.95f, w * 0.98f, Color.rgb(210, 170, 80), true)
        // Engraving clips its box to the bitmap and renders only pixels the text mask touches.
        val eng = Engraving(bmp, band, text, style)
        // Untouched layer pixels stay fully transparent (0), so the gradient shows through around
        // the letters.
        canvas.drawBitmap(eng.layer, null, eng.box, Paint(Paint.FILTER_BITMAP_FLAG))
        return bmp
    }

    data class Band(
        val cx: Float, val cy: Float, val angle: Float, val len: Float, val wid: Float, val metal: Int,
        val found: Boolean, val score: Float = 0f,
        /** Teinte de la peau autour de la bague (couleur du doigt). */
        val skin: Int = 0,
        /** Courbure : décalage le long de l'axe = curve·z², z en px en travers de la bande. */
        val curve: Float = 0f,
        /** Luminance, saturation et teinte de référence de la peau pour [metalScore] ;
         *  skinL < 0 : pas de référence (on compare alors à [skin]). */
        val skinL: Float = -1f, val skinS: Float = 0f, val skinH: Float = 0f,
    ) {
        /**
         * Shifts the centre only; thickness, width, angle and curvature are kept.
         */
        fun moved(dx: Float, dy: Float) = copy(cx = cx + dx, cy = cy + dy)
        /**
         * Scales thickness and width together, keeping at least 4 px and 6 px.
         */
        fun scaled(f: Float) = copy(len = (len * f).coerceAtLeast(4f), wid = (wid * f).coerceAtLeast(6f))
        /**
         * The point is expressed in the band's own frame. The hit area is generous: with len 20
         * and wid 60, it accepts ±24 along the axis (max of 20 and 24) and ±42 across.
         */
        fun contains(x: Float, y: Float): Boolean {
            val ca = cos(angle.toDouble()).toFloat(); val sa = sin(angle.toDouble()).toFloat()
            val dx = (x - cx) * ca + (y - cy) * sa            // + axe
            val dy = -(x - cx) * sa + (y - cy) * ca           // ⟂ axe
            return abs(dx) <= maxOf(len, wid * 0.40f) && abs(dy) <= wid * 0.70f
        }
        fun box(): RectF {
            // Half extent along the axis, widened by the curvature shift at the band's outer edge,
            // curve·(wid/2)². For example, len 20, wid 60 and curve 0.01 give 10 + 9 = 19.
            val hw = len / 2 + abs(curve) * (wid / 2) * (wid / 2)
            val ca = abs(cos(angle.toDouble()).toFloat()); val sa = abs(sin(angle.toDouble()).toFloat())
            return RectF(0f, 0f, 0f, 0f).apply {
                // Axis-aligned bounds of the rotated rectangle plus 3 px. At angle 0, the example
                // above gives hx 22 and hy 33.
                val hx = ca * hw + sa * wid / 2 + 3; val hy = sa * hw + ca * wid / 2 + 3
                left = cx - hx; right = cx + hx; top = cy - hy; bottom = cy + hy
            }
        }
    }

    /** Gravure rendue sur la bande, déroulée sur le cylindre de l'anneau. */
    class Engraving(src: Bitmap, initial: Band, val text: String, val fontStyle: Int) {
        /**
         * Becomes true on any assignment to band. layer and box stay those of the initial band;
         * outline and bandBox follow the current one.
         */
        var dirty = false
            private set
        var band: Band = initial
            set(v) { field = v; dirty = true }
        /**
         * Starts as the initial band's bounds, then init clips it to whole pixels inside the photo
         * so it matches layer exactly.
         */
        val box: RectF = initial.box()
        val layer: Bitmap

        init {
            // Clip to the photo; the +1 keeps the partial last pixel, and a box off the photo
            // still yields at least a 1×1 region.
            val x0 = max(0, box.left.toInt()); val y0 = max(0, box.top.toInt())
            val x1 = min(src.width, box.right.toInt() + 1); val y1 = min(src.height, box.bottom.toInt() + 1)
            val bw = max(1, x1 - x0); val bh = max(1, y1 - y0)
            box.set(x0.toFloat(), y0.toFloat(), (x0 + bw).toFloat(), (y0 + bh).toFloat())
            val pix = IntArray(bw * bh); src.getPixels(pix, 0, bw, x0, y0, bw, bh)
            // masque du texte suréchantillonné ×4 : demi-tour du cylindre en largeur, épaisseur en hauteur
            val radius = initial.wid / 2
            val tw = max(8, (radius * Math.PI * 4f).roundToInt())
            val th = max(8, (initial.len * 4f).roundToInt())
            val mask = textMask(tw, th)
            val metal = initial.metal
            val lumMetal = Ring.lum(metal)
            val ca = cos(initial.angle); val sa = sin(initial.angle)
            // flip negates both axes, a half turn of the text, whenever sin(angle) > 0, so
            // orientation depends on the axis line rather than on which way the band points.
            val flip = if (sa > 0f) -1f else 1f
            val out = IntArray(bw * bh)
            // Offset along the axis used to sample the mask twice for its slope, 7 % of the
            // thickness.
            val relief = 0.07f * initial.len

            // lecture bilinéaire du masque, u autour du cylindre, v le long de l'axe
            fun mAt(u: Float, v: Float): Float {
                // u (arc length within ±π·r/2) and v (within ±len/2) map to mask pixels; clamping
                // to size − 1.001 keeps the +1 neighbours inside the array.
                val fx = ((u / (radius * Math.PI.toFloat()) + 0.5f) * tw).coerceIn(0f, tw - 1.001f)
                val fy = ((v / initial.len + 0.5f) * th).coerceIn(0f, th - 1.001f)
                val ix = fx.toInt(); val iy = fy.toInt(); val ax = fx - ix; val ay = fy - iy
                val i0 = iy * tw + ix
                // Bilinear blend of the four neighbouring mask texels.
                return (mask[i0] * (1 - ax) + mask[i0 + 1] * ax) * (1 - ay) + (mask[i0 + tw] * (1 - ax) + mask[i0 + tw + 1] * ax) * ay
            }

            // canal gravé : assombri et teinté du métal, éclairci ou ombré selon le relief
            fun ch(f: Float, grad: Float, fade: Float, cover: Float, c: Int, mc: Int): Int {
                // Coverage f darkens the photo channel by up to 30 % and adds 6 % of the metal
                // channel. A negative slope brightens toward 255 by up to 35 %, and a positive one
                // darkens by up to 30 %. With c 200, mc 220, f 1 and grad 0, the result is 140 +
                // 13.2 ≈ 153.
                val base = c * (1f - f * 0.3f) + mc * 0.06f * f
                return ((base + (255 - base) * 0.35f * max(0f, -grad) * fade * cover) *
                    (1f - max(0f, grad) * 0.3f * fade * cover)).roundToInt().coerceIn(0, 255)
            }

            // Pixel centres relative to the band centre. across is perpendicular to the axis; al
            // runs along it, minus curve·across², which straightens a curved ring before the mask
            // lookup.
            for (y in 0 until bh) for (x in 0 until bw) {
                val dx = x0 + x + 0.5f - initial.cx; val dy = y0 + y + 0.5f - initial.cy
                val across = -dx * sa + dy * ca
                val al = (dx * ca + dy * sa - initial.curve * across * across) * flip
                val v = across * flip / radius
                // Skips pixels beyond half the thickness, and the outer 3 % of the cylinder where
                // asin becomes too steep.
                if (abs(al) > initial.len / 2 || abs(v) >= 0.97f) continue
                // Projects the flat cross position onto the cylinder, so letters compress toward
                // its sides; v = 0.5 gives an arc of 0.524·r.
                val su = asin(v) * radius
                val sv = -al
                val m = mAt(su, sv)
                // Pixels outside the letters keep alpha 0 and stay transparent in layer.
                if (m < 0.01f) continue
                // Difference of the mask on either side along the axis: positive and negative
                // values shade the two edges of each stroke differently, giving relief.
                val grad = mAt(su, sv - relief) - mAt(su, sv + relief)
                // Full strength up to |v| = 0.75, fading linearly to 0 at 0.97; |v| = 0.86 gives
                // 0.5.
                val fade = (1f - (abs(v) - 0.75f).coerceAtLeast(0f) / 0.22f).coerceIn(0f, 1f)
                val i = y * bw + x
                val p = pix[i]
                // part de métal sous le pixel
                val cover = if (initial.skinL >= 0f) {
                    var ms = Ring.metalScore(Color.red(p), Color.green(p), Color.blue(p), initial.skinL, initial.skinS, initial.skinH)
                    var cnt = 1
                    for ((ox, oy) in listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)) {
                        val xx = x + ox; val yy = y + oy
                        if (xx >= 0 && xx < bw && yy >= 0 && yy < bh) {
                            val q = pix[yy * bw + xx]
                            ms += Ring.metalScore(Color.red(q), Color.green(q), Color.blue(q), initial.skinL, initial.skinS, initial.skinH)
                            cnt++
                        }
                    }
                    (ms / cnt * 1.6f).coerceIn(0f, 1f)
                } else if (initial.skin != 0) {
                    val dr = Color.red(p) - Color.red(initial.skin)
                    val dg = Color.green(p) - Color.green(initial.skin)
                    val db = Color.blue(p) - Color.blue(initial.skin)
                    ((sqrt((dr * dr + dg * dg + db * db).toFloat()) - 34f) / 26f).coerceIn(0f, 1f)
                } else 1f
                // Pixels judged skin keep alpha 0, so the text never shows on the finger.
                if (cover <= 0.02f) continue
                val f = m * fade * cover
                // Packs opaque ARGB from the three shaded channels.
                out[i] = (ch(f, grad, fade, cover, Color.red(p), Color.red(metal)) shl 16) or 0xff000000.toInt() or
                    (ch(f, grad, fade, cover, Color.green(p), Color.green(metal)) shl 8) or
                    ch(f, grad, fade, cover, Color.blue(p), Color.blue(metal))
            }
            // Logs the metal as gold when red exceeds blue by more than 30, otherwise silver, for
            // diagnostics only.
            Log.i(TAG, "Bague : gravure « $text » ${bw}×${bh} px, métal " +
                (if (Color.red(metal) - Color.blue(metal) > 30) "doré" else "argenté") + " (lum ${lumMetal.roundToInt()})")
            // The layer has the same size as box, so drawing it into box places every pixel back
            // where it was read.
            layer = Bitmap.createBitmap(out, bw, bh, Bitmap.Config.ARGB_8888)
        }

        /** Masque du texte (0..1), centré et ajusté à la taille, légèrement flouté. */
        private fun textMask(tw: Int, th: Int): FloatArray {
            // In an ALPHA_8 bitmap, drawing in black writes full alpha where the text is, giving
            // one byte of coverage per pixel.
            val bmp = Bitmap.createBitmap(tw, th, Bitmap.Config.ALPHA_8)
            val canvas = Canvas(bmp)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.BLACK
            paint.typeface = Ring.typeface(fontStyle)
            paint.textAlign = Paint.Align.CENTER
            // symboles de cartes en présentation texte
            val s = Regex("([\u2660\u2665\u2663\u2666])").replace(text, "\$1\ufe0e")
            // The first measurement is at 70 % of the height. The size is then scaled to match
            // that height and 62 % of the width, whichever is tighter, but never more than 1.6×.
            val size0 = 0.7f * th
            paint.textSize = size0
            val rect = Rect()
            paint.getTextBounds(s, 0, s.length, rect)
            paint.textSize = size0 * min(1.6f, min(size0 / max(1, rect.height()), 0.62f * tw / max(1, rect.width())))
            paint.getTextBounds(s, 0, s.length, rect)
            // Shifts the baseline so the measured text bounds are centred vertically.
            canvas.drawText(s, tw / 2f, th / 2f - rect.exactCenterY(), paint)
            // Rows may be padded to rowBytes, so each pixel's index uses rowBytes as its stride
            // rather than tw.
            val bytes = ByteArray(bmp.rowBytes * th)
            bmp.copyPixelsToBuffer(ByteBuffer.wrap(bytes))
            val out = FloatArray(tw * th)
            for (i in 0 until tw * th) out[i] = (bytes[i / tw * bmp.rowBytes + i % tw].toInt() and 0xff) / 255f
            // The bitmap is no longer needed once its bytes are copied.
            bmp.recycle()
            // The mask goes through Glasses.boxBlurF with radius 2, and its result is the returned
            // mask.
            return Glasses.boxBlurF(out, tw, th, 2)
        }

        /** Contour de la bande, réduit à 300 px au plus. */
        fun outline(): Bitmap {
            // Uses the current band, which may have been moved or scaled since the layer was
            // rendered.
            val b = band
            val r = b.box()
            // Shrinks so the longer side is at most 300 px, never enlarges, with at least 4 px per
            // side.
            val s = min(1f, 300f / max(r.width(), r.height()))
            val bmp = Bitmap.createBitmap(max(4, (r.width() * s).roundToInt()), max(4, (r.height() * s).roundToInt()), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            // The canvas origin moves to the band centre inside the bitmap, then rotates to the
            // band axis, so the rectangle can be drawn centred and unrotated; curvature is not
            // drawn.
            canvas.translate((b.cx - r.left) * s, (b.cy - r.top) * s)
            canvas.rotate(Math.toDegrees(b.angle.toDouble()).toFloat())
            val rr = RectF(-b.len / 2 * s, -b.wid / 2 * s, b.len / 2 * s, b.wid / 2 * s)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2.5f
            paint.color = Color.argb(220, 255, 255, 255)
            canvas.drawRoundRect(rr, 4f, 4f, paint)
            return bmp
        }

        /**
         * Bounds of the current band, which may differ from box after band is reassigned.
         */
        fun bandBox(): RectF = band.box()
    }

    /**
     * Metal likelihood 0..1 for one pixel relative to the skin reference (ls, ss, hs), the maximum
     * of three cues. bright: luminance above max(ls + 40, 205) over a 25-unit ramp. goldHue: hue
     * 25–65° that is above the skin's hue and saturation. chrome: saturation well below the skin's
     * with luminance not far below it. For example, with ls 150 and ss 0.4, a grey pixel with l
     * 160 and s 0.1 scores chrome 1.
     */
    fun metalScore(r: Int, g: Int, b: Int, ls: Float, ss: Float, hs: Float): Float {
        val mx = maxOf(r, g, b); val mn = minOf(r, g, b)
        val l = 0.3f * r + 0.59f * g + 0.11f * b           // luminance perçue
        val s = if (mx > 0) (mx - mn).toFloat() / mx else 0f // saturation
        val d = mx - mn + 1e-3f
        var h = when (mx) { r -> ((g - b) / d) % 6f; g -> (b - r) / d + 2f; else -> (r - g) / d + 4f } * 60f
        if (h < 0) h += 360f
        // Linear ramp from 0 at x = 0 to 1 at x = w, clamped.
        fun band(x: Float, w: Float) = (x / w).coerceIn(0f, 1f)
        val bright = band(l - maxOf(40f + ls, 205f), 25f)
        val goldHue = if (h in 25f..65f) band(h - hs - 5f, 10f) * band(s - ss + 0.02f, 0.10f) else 0f
        val chrome = band(ss * 0.7f - s, 0.08f) * band(l - ls * 0.85f, 20f)
        return maxOf(bright, goldHue, chrome)
    }

    /**
     * Affine la bande : pour chaque colonne en travers de l'axe, cherche la course la plus métallique
     * le long de l'axe, ajuste une parabole (RANSAC puis moindres carrés) et en tire le décalage,
     * l'épaisseur et la courbure de l'anneau.
     */
    fun refine(src: Bitmap, bd: Band): Band {
        // Resamples the band into its own frame: nx steps of 1 px along the axis over
        // ±max(2.5·len, 0.35·wid), and ny columns across from −0.45·wid. For example, len 20 and
        // wid 60 give 100×54.
        val ca = cos(bd.angle.toDouble()).toFloat(); val sa = sin(bd.angle.toDouble()).toFloat()
        val along = max(bd.len * 2.5f, bd.wid * 0.35f); val nx = (2 * along).roundToInt().coerceAtLeast(8)
        val ny = (bd.wid * 0.9f).roundToInt().coerceAtLeast(8)
        val n = nx * ny
        val lum = FloatArray(n); val satu = FloatArray(n); val hue = FloatArray(n)
        val px = IntArray(n)
        // Storage is u·ny + v, so column v of grid row u sits at stride ny. Sampling is nearest
        // pixel, clamped to the photo.
        for (u in 0 until nx) for (v in 0 until ny) {
            val al = -along + u; val ac = bd.wid * -0.45f + v
            val sx = (bd.cx + al * ca - ac * sa).roundToInt().coerceIn(0, src.width - 1)
            val sy = (bd.cy + al * sa + ac * ca).roundToInt().coerceIn(0, src.height - 1)
            val c = src.getPixel(sx, sy); px[u * ny + v] = c
            val r = Color.red(c); val g = Color.green(c); val b = Color.blue(c)
            val mx = maxOf(r, g, b); val c2 = (mx - minOf(r, g, b)).toFloat(); val d = c2 + 1e-3f
            val h2 = when (mx) { r -> ((g - b) / d) % 6f; g -> (b - r) / d + 2f; else -> (r - g) / d + 4f } * 60f
            lum[u * ny + v] = 0.3f * r + 0.59f * g + 0.11f * b
            satu[u * ny + v] = if (mx > 0) c2 / mx else 0f
            hue[u * ny + v] = if (h2 < 0) h2 + 360f else h2
        }
        // Couleur de la PEAU : médiane sur les bouts de l'axe (au-delà de l'anneau).
        val skinIdx = ArrayList<Int>()
        // Skin is taken from the two ends of the grid, more than 1.6·len from the centre along the
        // axis. Fewer than 20 such samples leaves the band unchanged.
        for (u in 0 until nx) if (abs(-along + u) > bd.len * 1.6f) for (v in 0 until ny) skinIdx.add(u * ny + v)
        if (skinIdx.size < 20) return bd
        val lumS = medianAt(skinIdx, lum); val satS = medianAt(skinIdx, satu); val hueS = medianAt(skinIdx, hue)
        val metal = FloatArray(n)
        // Metal scores for the whole grid, relative to this finger's own skin.
        for (i in 0 until n) metal[i] = metalScore(Color.red(px[i]), Color.green(px[i]), Color.blue(px[i]), lumS, satS, hueS)
        // Pour chaque colonne transverse : la course de runLen px la plus métallique le long de l'axe.
        val runLen = (bd.len * 0.4f).toInt().coerceAtLeast(3)
        val idx = IntArray(ny) { 0 }; val runScore = FloatArray(ny)
        for (v in 0 until ny) {
            var acc = 0f; var best = -1f; var bi = 0
            // Sliding-window sum along the axis; bi is the centre of the best window, so idx holds
            // the most metallic along-axis position for each column.
            for (u in 0 until nx) { acc += metal[u * ny + v]; if (u >= runLen) acc -= metal[(u - runLen) * ny + v]; if (u >= runLen - 1 && acc > best) { best = acc; bi = u - runLen / 2 } }
            idx[v] = bi; runScore[v] = best / runLen
        }
        // Trop peu de colonnes métalliques : on garde la bande telle quelle.
        val found = (0 until ny).filter { runScore[it] > 0.25f }
        // Needs max(5, 30 % of ny) such columns. Otherwise only the skin statistics are attached,
        // which still lets Engraving test cover with metalScore.
        if (found.size < maxOf(5, (ny * 0.3f).toInt())) {
            Log.i(TAG, "Bague : métal peu visible (${found.size}/$ny colonnes), bande non affinée")
            return bd.copy(skinL = lumS, skinS = satS, skinH = hueS)
        }
        // Courbure bornée : |k| ≤ 0,9 / largeur.
        val kMax = 0.9f / bd.wid
        // Converts a grid row index into a signed pixel offset from the band centre along the
        // axis.
        fun alongAt(i: Int) = -along + idx[i]
        // RANSAC sur des paires de colonnes, modèle u = a + k·z²
        val inliers = mutableListOf<Int>(); var bestScore = -1f
        // Inlier tolerance: a quarter of the smaller of the thickness and 0.3·wid, at least 4 px.
        val tol = max(4f, min(bd.len, bd.wid * 0.30f) * 0.25f)
        // Takes every step-th column so each loop handles about 60 columns, bounding the pair
        // search.
        val step = maxOf(1, found.size / 60)
        for (a in found.indices step step) for (b in a + 1 until found.size step step) {
            val u1 = alongAt(found[a]); val u2 = alongAt(found[b])
            val v1 = zOf(bd, found[a]); val v2 = zOf(bd, found[b])
            // Two columns fix the model: k = (u1 − u2)/(z1² − z2²), clamped. When their z² differ
            // by under 1, k is 0 and the model is a straight line.
            val denom = v1 * v1 - v2 * v2
            val c = if (abs(denom) < 1f) 0f else ((u1 - u2) / denom).coerceIn(-kMax, kMax)
            val ab = u1 - c * v1 * v1
            var score = 0f; val got = ArrayList<Int>()
            for (v in found) {
                val z = zOf(bd, v)
                // Inliers add their run score, so strong metal columns outweigh faint ones.
                if (abs(alongAt(v) - (ab + z * c * z)) <= tol) { score += runScore[v]; got.add(v) }
            }
            if (score > bestScore) { bestScore = score; inliers.clear(); inliers.addAll(got) }
        }
        // Fewer than 5 inliers means RANSAC found no consensus; every found column is used
        // instead.
        if (inliers.size < 5) { inliers.clear(); inliers.addAll(found) }
        // Moindres carrés sur les inliers : u = a + k·z²
        fun fit(o: List<Int>): Pair<Float, Float> {
            // Least squares for u = a + k·z² through the normal equations in 1, z², z⁴, u and
            // u·z², solved by Cramer's rule.
            var s1 = 0.0; var sz2 = 0.0; var sz4 = 0.0; var sy = 0.0; var sz2y = 0.0
            for (v in o) { val z = zOf(bd, v).toDouble(); val y = alongAt(v).toDouble(); s1 += 1; val z2 = z * z; sz2 += z2; sz4 += z2 * z * z; sy += y; sz2y += y * z * z }
            val det = s1 * sz4 - sz2 * sz2
            // With all columns at nearly the same |z|, curvature cannot be separated, so the
            // result is the mean offset with k = 0.
            if (abs(det) < 1e-6) return (sy / s1).toFloat() to 0f
            return ((sz4 * sy - sz2y * sz2) / det).toFloat() to ((s1 * sz2y - sz2 * sy) / det).toFloat()
        }
        // ab is the along-axis offset of the metal at the band centre and co is its curvature.
        val (ab, co) = fit(inliers)
        // ÉPAISSEUR : étendue du métal autour de la courbe, jusqu'à 25 % du pic local de chaque colonne
        val ths = inliers.map { v ->
            val zv = zOf(bd, v)
            // Row of the fitted curve in this column. The local peak is the maximum metal within
            // ±2 rows, and the edge threshold is 25 % of that peak, at least 0.10.
            val ki = (co * zv * zv + ab + along).roundToInt().coerceIn(0, nx - 1)
            var mx = 0f; for (k in max(0, ki - 2)..min(nx - 1, ki + 2)) mx = max(mx, metal[k * ny + v])
            val th = maxOf(0.10f, mx * 0.25f)
            (walkEdge(ki, nx, metal, ny, v, th, 1) - walkEdge(ki, nx, metal, ny, v, th, -1) + 1).toFloat()
        }
        // Median thickness over inlier columns, clamped between 3 px and 60 % of the width.
        val thick = ths.sorted().let { it[it.size / 2] }.coerceIn(3f, bd.wid * 0.60f)
        // Clamped again because the least-squares fit is not bounded the way RANSAC models are.
        val coC = co.coerceIn(-kMax, kMax)
        Log.i(TAG, "Bague : métal affiné : décalage %.1f px, épaisseur %.1f px (avant %.1f), courbure %.4f, %d/%d colonnes".format(
            ab, thick, bd.len, coC, inliers.size, ny))
        // The centre moves along the axis by ab, len becomes the measured thickness and wid is
        // kept; skin statistics ride along for Engraving.
        return bd.copy(cx = bd.cx + ca * ab, cy = bd.cy + sa * ab, len = thick, curve = coC,
            skinL = lumS, skinS = satS, skinH = hueS)
    }

    /**
     * MediaPipe landmark pairs: base knuckle and next joint for the index, middle, ring and little
     * fingers.
     */
    private val FINGERS = listOf(5 to 6, 9 to 10, 13 to 14, 17 to 18) // index, médius, annulaire, auriculaire : pas le pouce
    /**
     * Multiplies each finger's score, so a ring finger candidate wins over an equal one on another
     * finger.
     */
    private val PRIORS = floatArrayOf(0.80f, 1.00f, 1.50f, 0.80f)     // préférence par doigt (l'annulaire favorisé)

    /**
     * Widens the finger width estimate by 6 % to give the band's cross width.
     */
    private const val BAND_PAD = 1.06f                                 // marge de largeur autour du doigt

    /** Position transverse de la colonne, en px depuis l'axe de la bande. */
    private fun zOf(bd: Band, col: Int) = bd.wid * -0.45f + col

    /**
     * Upper median for even sizes; it needs a non-empty list, which the callers' size checks
     * guarantee.
     */
    private fun medianAt(indices: List<Int>, values: FloatArray): Float {
        val s = indices.map { values[it] }.sorted(); return s[indices.size / 2]
    }
    /**
     * Same upper median, on a list of floats.
     */
    private fun medianOf(values: List<Float>): Float { val s = values.sorted(); return s[values.size / 2] }
    /**
     * Each channel's median is taken separately, so the result need not equal any actual pixel.
     */
    private fun medianColor(px: IntArray, idx: List<Int>): Int {
        val r = idx.map { Color.red(px[it]) }.sorted(); val g = idx.map { Color.green(px[it]) }.sorted()
        val b = idx.map { Color.blue(px[it]) }.sorted()
        return Color.rgb(r[r.size / 2], g[g.size / 2], b[b.size / 2])
    }

    /** Avance depuis [start] dans le sens [dir] tant que le métal réapparaît en moins de 4 pas ; renvoie le dernier pas métallique. */
    private fun walkEdge(start: Int, limit: Int, arr: FloatArray, stride: Int, col: Int, th: Float, dir: Int): Int {
        // Steps from start in direction dir, checking up to four positions past the last metal
        // one. Finding metal restarts the count there; four misses in a row, or the grid edge,
        // returns the last metal position. Start at 10 with metal at 11 and 14 but not 12, 13 or
        // 15–18: the result is 14.
        var k = start
        while (true) {
            val last = k
            var n = 0
            while (true) {
                k += dir
                if (k < 0 || k >= limit || n > 3) return last
                if (arr[k * stride + col] > th) break
                n++
            }
        }
    }

    /** Texte à graver : version courte si la bande est mince et que les réglages le demandent. */
    fun textFor(card: Card, prefs: Prefs, band: Band?): String {
        // A band counts as thin when 70 % of its thickness is under 18 px, so len under about
        // 25.7; single-word cards are never shortened.
        val thin = band != null && band.len * 0.7f < 18f && !card.isWord
        // Several words are used only when enabled and not vetoed by a thin band combined with
        // ringThinShort; otherwise the short name is used.
        return text(card, prefs.ringWords && !(thin && prefs.ringThinShort))
    }

    /** Texte de la carte : son mot s'il y en a un, sinon les mots ou le nom court. */
    fun text(card: Card, words: Boolean): String =
        if (card.isWord) card.word!! else if (words) card.words else card.shortName
}
