package fr.braretia.iris

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Moteur « Chambre + Livre » : feuillets de papier posés sur une planche de bois et photographiés,
 * ou bien ligne de texte plaquée sur une photo de modèle (mode « sur modèle »).
 */
object BookSheet {

    // ───────────────────────── Layout partagé ─────────────────────────

    data class Placed(val text: String, val line: Int, val x: Float, val w: Float, val target: Boolean)

    fun layout(text: String, word: String, maxW: Float, measure: (String) -> Float): List<Placed> {
        val (clean, targets) = Docs.render(text, word)
        val r = targets.firstOrNull()
        val out = ArrayList<Placed>()
        val sp = measure(" ")
        var line = 0; var x = 0f; var i = 0
        while (i < clean.length) {
            // Runs of spaces collapse into one sp advance. Only '\n' forces a new line.
            if (clean[i].isWhitespace()) { if (clean[i] == '\n') { line++; x = 0f }; i++; continue }
            // The first target range is kept as one token even if it holds whitespace. The scan
            // then runs on to the next whitespace, so trailing punctuation stays attached.
            var j = if (r != null && i == r.first) r.last + 1 else i
            while (j < clean.length && !clean[j].isWhitespace()) j++
            val tok = clean.substring(i, j)
            // Marks a token as a target if any target range starts inside it, not only the first
            // range.
            val isT = targets.any { it.first in i until j }
            val w = measure(tok)
            // Wraps only when x > 0, so a token wider than maxW still sits alone on its own line
            // and never causes an endless run of empty lines.
            if (x > 0 && x + w > maxW) { line++; x = 0f }
            out += Placed(tok, line, x, w, isT)
            x += w + sp; i = j
        }
        return out
    }

    // ───────────────────────── Papier ─────────────────────────

    private fun ink(i: Int) = PostIt.INKS[i.coerceIn(0, PostIt.INKS.size - 1)]

    // premier indice de la famille livre après les écritures manuscrites
    val FONT_BOOK = Fonts.HANDS.size

    /** Feuillet-texte 1500×1950 ; renvoie aussi la zone du mot cible. */
    fun paper(text: String, word: String, font: Int, inkI: Int, highlight: Boolean, w: Int = 1500, seed: Int = 7): Pair<Bitmap, RectF> {
        // 1500 wide gives 1950 high.
        val h = (w * 1.3f).roundToInt()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp); val rnd = Random(seed)

        // papier : dégradé + fibres
        val base = Paint().apply {
            shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(),
                Color.rgb(250, 247, 238), Color.rgb(241, 236, 223), Shader.TileMode.CLAMP)
        }
        cv.drawPaint(base)
        val fib = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 1f }
        // One fibre per 900 px²: 3250 fibres at 1500 × 1950.
        repeat(w * h / 900) {
            val x = rnd.nextFloat() * w; val y = rnd.nextFloat() * h
            fib.color = Color.argb(10 + rnd.nextInt(14), 120, 100, 70)
            cv.drawLine(x, y, x + (rnd.nextFloat() - .5f) * 14, y + (rnd.nextFloat() - .5f) * 14, fib)
        }

        // texte (décomposé, mot surligné)
        val handFont = font < Fonts.HANDS.size
        val tp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = Fonts.book(font)
            color = ink(inkI); alpha = 228
            textSize = w * (if (handFont) .05f else .036f) *
                Fonts.BOOK[font.coerceIn(0, Fonts.BOOK.size - 1)].scale
            maskFilter = BlurMaskFilter(0.7f, BlurMaskFilter.Blur.NORMAL)
        }
        val margin = w * .11f; val maxW = w - 2 * margin
        val laid = layout(text, word, maxW) { tp.measureText(it) }
        val leading = tp.fontSpacing * (if (handFont) 1.18f else 1.42f); val top = h * .13f
        var marker = RectF(w * .4f, h * .45f, w * .6f, h * .5f)
        // Without a target the marker stays centred. With several targets each gets highlighted,
        // and the last one decides the returned box.
        for (p in laid.filter { it.target }) {
            val b = p.line * leading + top
            marker = RectF(margin + p.x - tp.textSize * .15f, b - tp.textSize * .8f,
                margin + p.x + p.w + tp.textSize * .15f, b + tp.textSize * .28f)
            if (highlight) {
                val hp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // The highlight is drawn before the text. DARKEN lets yellow only darken the
                    // paper.
                    color = Color.argb(200, 255, 238, 0); xfermode = PorterDuffXfermode(PorterDuff.Mode.DARKEN)
                }
                val pth = Path().apply {
                    moveTo(marker.left, marker.top + rnd.nextFloat() * 6); lineTo(marker.right, marker.top + rnd.nextFloat() * 6)
                    lineTo(marker.right - rnd.nextFloat() * 6, marker.bottom - rnd.nextFloat() * 4)
                    lineTo(marker.left + rnd.nextFloat() * 6, marker.bottom - rnd.nextFloat() * 4); close()
                }
                cv.drawPath(pth, hp)
            }
        }
        for (p in laid) {
            val b = p.line * leading + top
            // Lines only grow, so once a baseline passes 94 % of the height every later token
            // would too, and the text is cut.
            if (b > h - h * .06f) break
            if (handFont) {   // jitter main
                // Jitter draws from the same rnd after the highlight. Changing any earlier draw
                // changes all later jitter for a given seed.
                cv.save(); cv.rotate((rnd.nextFloat() - .5f) * 1.6f, margin + p.x, b)
                cv.drawText(p.text, margin + p.x, b + (rnd.nextFloat() - .5f) * 3, tp)
                cv.restore()
            } else cv.drawText(p.text, margin + p.x, b, tp)
        }
        return bmp to marker
    }

    // ───────────────────────── Planche (procédurale) ─────────────────────────

    /**
     * Planche de bois procédurale : lames horizontales aux veines sinusoïdales déphasées,
     * joints assombris, teinte légèrement variable d'une lame à l'autre.
     */
    fun wood(w: Int, h: Int, scale: Float, seed: Int): Bitmap {
        // Computed at a third of the size, which is nine times fewer pixels, then smoothed by the
        // upscale.
        val bw = max(8, w / 3); val bh = max(8, h / 3)  // calculé au tiers, puis agrandi
        val rnd = Random(seed)
        val ph = FloatArray(16) { rnd.nextFloat() * 6.28f }
        val px = IntArray(bw * bh)
        val plankH = 220f * scale / 3f
        for (y in 0 until bh) {
            val yy = y.toFloat()
            for (x in 0 until bw) {
                val xx = x.toFloat()
                // sl is the plank index. plankH is the plank height in reduced pixels, 73.3 at
                // scale 1, which is about 220 output px.
                val sl = (yy / plankH).toInt()
                // Offsetting each plank by 37 rows keeps neighbouring planks' veins out of step.
                val ys = yy + sl * 37f
                val v = .5f + .5f * sin(.011f * xx / scale + sin(.05f * ys / scale + ph[sl % 16]) * 1.6f + ph[(sl + 3) % 16])
                val fil = .5f + .5f * sin(ys * .9f / scale + xx * .02f / scale + ph[(sl + 5) % 16])
                var L = (.62f + .28f * v + .10f * fil)
                // The first two rows of each plank, counted from its real start sl × plankH, are
                // dimmed to 55 %, drawing the joint.
                if (yy - sl * plankH < 2f) L *= .55f     // joints
                // sl % 3 − 1 cycles −1, 0, 1, so plank tints repeat .94, 1, 1.06.
                val tint = 1f + (sl % 3 - 1) * .06f
                px[y * bw + x] = Color.rgb(
                    (150 * L * tint).toInt().coerceIn(0, 255),
                    (92 * L * tint).toInt().coerceIn(0, 255),
                    (52 * L * tint).toInt().coerceIn(0, 255))
            }
        }
        val src = Bitmap.createBitmap(px, bw, bh, Bitmap.Config.ARGB_8888)
        val dst = Bitmap.createScaledBitmap(src, w, h, true)
        src.recycle(); return dst
    }

    // ───────────────────────── Moteur 1 : tapissé (Chambre + Livre) ─────────────────────────

    fun photo(paper: Bitmap, wordBox: RectF, zoom: Float, w: Int = 2400, h: Int = 1800, seed: Int = 3): Bitmap {
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val cv = Canvas(out)
        cv.drawBitmap(wood(w, h, zoom, seed), 0f, 0f, null)   // planche de fond

        // Feuillet posé : tilt, perspective, gondolage
        val pw = paper.width.toFloat(); val ph = paper.height.toFloat()
        // At h = 1800 the sheet is 1656 px high. A 1500 × 1950 page is then about 1274 px wide.
        val sheetH = h * .92f; val sheetW = sheetH * pw / ph
        val cx = w * .52f; val cy = h * .52f
        // The top edge is 86 % of the bottom edge, giving a trapezoid that reads as a sheet
        // receding upward.
        val corners = floatArrayOf(
            cx - sheetW / 2 * .86f, cy - sheetH / 2,
            cx + sheetW / 2 * .86f, cy - sheetH / 2,
            cx + sheetW / 2, cy + sheetH / 2,
            cx - sheetW / 2, cy + sheetH / 2
        )
        val tilt = Matrix().apply { setRotate(-4f, cx, cy) }
        tilt.mapPoints(corners)
        val m2p = Matrix(); m2p.setPolyToPoly(floatArrayOf(0f, 0f, pw, 0f, pw, ph, 0f, ph), 0, corners, 0, 4)
        // proj is the word's centre in the photo. The depth-of-field band is centred on it.
        val proj = floatArrayOf(wordBox.centerX(), wordBox.centerY()); m2p.mapPoints(proj)

        if (zoom > 1f) {   // zoom : le mot recentré, agrandi et tourné
            val rem = Matrix()
            rem.postTranslate(w / 2f - proj[0], h / 2f - proj[1]); rem.postScale(zoom, zoom, w / 2f, h / 2f)
            rem.postRotate(3f, w / 2f, h / 2f)
            // The corners and m2p get the same re-centering, so the shadow and the mesh stay
            // aligned.
            rem.mapPoints(corners); m2p.postConcat(rem)
            proj[0] = w / 2f; proj[1] = h / 2f
        }

        // ombre portée sous le feuillet
        val shadowPath = Path().apply { moveTo(corners[0], corners[1]); lineTo(corners[2], corners[3]); lineTo(corners[4], corners[5]); lineTo(corners[6], corners[7]); close() }
        val shadowX = w * .012f * zoom
        cv.save(); cv.translate(shadowX, h * .018f * zoom)
        cv.drawPath(shadowPath, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(120, 20, 8, 0)
            maskFilter = BlurMaskFilter(shadowX, BlurMaskFilter.Blur.NORMAL)
        })
        cv.restore()

        // papier maillé : perspective + gondolage + ombrage
        val N = 24
        val verts = FloatArray(2 * (N + 1) * (N + 1)); val col = IntArray((N + 1) * (N + 1))
        val tmp = FloatArray(2)
        for (iy in 0..N) for (ix in 0..N) {
            val u = ix / N.toFloat(); val v = iy / N.toFloat()
            tmp[0] = u * pw; tmp[1] = v * ph
            val e = 2 * u - 1
            // Paper-space curl, subtracted from y so the sheet lifts before perspective. e² adds
            // up to 1.8 % of ph at both side edges (35 px on a 1950 px sheet). The second term
            // only acts where u > .75 and v > .7, and adds .25 × .012 × .3 × 40 = 3.6 % of ph at
            // the bottom-right corner.
            val gom = (e * .018f * e +
                maxOf(0f, u - .75f) * .012f * maxOf(0f, v - .7f) * 40f) * ph
            tmp[1] -= gom
            m2p.mapPoints(tmp); val k = (iy * (N + 1) + ix) * 2
            verts[k] = tmp[0]; verts[k + 1] = tmp[1]
            val ae = abs(e)
            // Shade falls off toward the right, toward the bottom and toward both side edges,
            // clamped to .70–1.05.
            val shade = (1.02f - .10f * u - .06f * v - .10f * ae * ae).coerceIn(.70f, 1.05f)
            // Per-vertex colours multiply the bitmap. Scaling the channels by 1, .97 and .90 warms
            // the sheet, and minOf caps each at 255 when shade exceeds 1.
            col[iy * (N + 1) + ix] = Color.rgb((minOf(1f, shade * 1.00f) * 255).toInt(), (minOf(1f, shade * .97f) * 255).toInt(), (255 * minOf(1f, shade * .90f)).toInt())
        }
        cv.drawBitmapMesh(paper, N, N, verts, 0, col, 0, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))

        // lumière chaude (haut-gauche)
        cv.drawPaint(Paint().apply {
            shader = RadialGradient(w * .25f, h * .15f, w * .9f, Color.argb(70, 255, 200, 120), Color.argb(0, 255, 200, 120), Shader.TileMode.CLAMP)
        })
        // vignettage
        cv.drawPaint(Paint().apply {
            shader = RadialGradient(w / 2f, h / 2f, maxOf(w, h) * .72f,
                intArrayOf(Color.argb(0, 0, 0, 0), Color.argb(0, 0, 0, 0), Color.argb(150, 20, 8, 0)),
                floatArrayOf(0f, .55f, 1f), Shader.TileMode.CLAMP)
        })

        // profondeur de champ : flou hors de la ligne du mot, puis teinte chaude et grain
        val src = IntArray(w * h); out.getPixels(src, 0, w, 0, 0, w, h)
        // The blur comes from a downscale and upscale: 2400/6 = 400 px wide, or 240 px when
        // zoomed.
        val div = if (zoom > 1f) 10 else 6
        val sm = Bitmap.createScaledBitmap(out, w / div, h / div, true)
        val sb = Bitmap.createScaledBitmap(sm, w, h, true); sm.recycle()
        val blur = IntArray(w * h); sb.getPixels(blur, 0, w, 0, 0, w, h); sb.recycle()
        val rnd = Random(seed * 13 + 1)
        val inner = h * (if (zoom > 1f) .16f else .3f); val ramp = h * (if (zoom > 1f) .22f else .35f)
        for (y in 0 until h) {
            // t is 0 within inner of the word's row and reaches 1 after ramp. Unzoomed at h =
            // 1800, blur begins 540 px away and is full at 1170 px, capped at .85.
            val t = ((abs(y - proj[1]) - inner) / ramp).coerceIn(0f, 1f)
            val a = t * t * (3 - t * 2) * (if (zoom > 1f) 1f else .85f)
            for (x in 0 until w) {
                val i = y * w + x
                fun bl(c: Int, c2: Int) = c.toFloat() * (1 - a) + c2.toFloat() * a
                val r = bl(Color.red(src[i]), Color.red(blur[i]))
                val g = bl(Color.green(src[i]), Color.green(blur[i]))
                val b = bl(Color.blue(src[i]), Color.blue(blur[i]))
                // Triangular noise in [−9, 9], the same on every channel, gives luminance grain.
                // The 1.06 / .86 scaling that follows warms the image.
                val n = (rnd.nextFloat() + rnd.nextFloat() - 1f) * 9f
                src[i] = Color.rgb((r * 1.06f + n).toInt().coerceIn(0, 255), (g * 1.0f + n).toInt().coerceIn(0, 255), (b * .86f + n).toInt().coerceIn(0, 255))
            }
        }
        out.setPixels(src, 0, w, 0, 0, w, h)
        return out
    }

    // ───────────────────────── Moteur 2 : sur modèle (photo) ─────────────────────────

    /**
     * Ligne de mots autour du mot cible, justifiée sur [maxW] : renvoie les mots avec leur x
     * et l'indice du mot cible dans la ligne.
     */
    fun randomLine(text: String, word: String, maxW: Float, measure: (String) -> Float, rnd: Random): Pair<List<Pair<String, Float>>, Int> {
        val toks = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val words = ArrayList<String>(); var tIndex = -1
        // Only the first {MOT} token becomes the target. Later ones are still replaced.
        // Punctuation stays glued: "{MOT}," gives "word,".
        for (raw in toks) { if (raw.contains("{MOT}") && tIndex < 0) tIndex = words.size; words += raw.replace("{MOT}", word) }
        // aucun jeton {MOT} : mot cible au milieu
        if (tIndex < 0) { tIndex = words.size / 2; words.add(tIndex, word) }
        val sp = measure(" ")
        // départ tiré pour que le mot cible tombe entre 12 % et 80 % de la largeur ; sinon premier départ qui tient
        val ws = words.map { measure(it) }
        fun room(n: Int) = (tIndex - n until tIndex).sumOf { (ws[it] + sp).toDouble() }
        var starts = (0..tIndex).filter { room(it).toFloat() >= .12f * maxW && room(it).toFloat() + ws[tIndex] <= .8f * maxW }
        // The fallback is always 0, with the target word first. room(0) is 0, and room never
        // shrinks as n grows, so if n = 0 fails the 80 % test every larger n fails too.
        if (starts.isEmpty()) starts = listOf((0..tIndex).firstOrNull { room(it) + ws[tIndex] <= .8f * maxW } ?: 0)
        val s = tIndex - starts[rnd.nextInt(starts.size)]
        var e = s - 1; var used = 0f
        for (i in s until words.size) {
            val add = (if (i > s) sp else 0f) + ws[i]
            // Words up to and including the target are always kept, even past maxW. Only words
            // after the target can end the line.
            if (i > tIndex && used + add > maxW) break
            used += add; e = i
        }
        val cut = e - s
        // Justification spreads the spare width over cut spaces but caps each extra at 1.2 × sp,
        // so short lines stay ragged rather than stretched.
        val gap = if (cut > 0) ((maxW - used) / cut).coerceIn(0f, 1.2f * sp) else 0f  // justifié, espacement borné
        val res = ArrayList<Pair<String, Float>>(); var x = 0f
        for (i in s..e) { res += words[i] to x; x += ws[i] + sp + gap }
        return res to (tIndex - s)
    }

    /**
     * Encre (moyenne des pixels les plus sombres) et fond (pixel de luminance médiane) de la région ;
     * null si trop peu de pixels ou de contraste.
     */
    fun sampleInk(src: Bitmap, r: RectF): Pair<Int, Int>? {
        val px = region(src, r) ?: return null
        val sorted = px.map { it to lum(it) }.sortedBy { it.second }
        // Fewer than 50 samples is too few to separate ink from background.
        if (sorted.size < 50) return null
        // The darkest 1/60 of samples, at least 5, form the ink. The median sample is the
        // background.
        val dark = sorted.take(max(5, sorted.size / 60)); val med = sorted[sorted.size / 2]
        if (med.second - dark.sumOf { it.second } / dark.size < 50) return null        // contraste minimal en luminance 0–255
        return Color.rgb(dark.sumOf { Color.red(it.first) } / dark.size, dark.sumOf { Color.green(it.first) } / dark.size,
            dark.sumOf { Color.blue(it.first) } / dark.size) to med.first
    }

    /**
     * Integer luminance weighted .3 / .6 / .1, range 0–255.
     */
    private fun lum(c: Int) = (Color.red(c) * 3 + Color.green(c) * 6 + Color.blue(c)) / 10
    private fun region(src: Bitmap, r: RectF): IntArray? {
        val x0 = r.left.toInt().coerceIn(0, src.width - 1); val y0 = r.top.toInt().coerceIn(0, src.height - 1)
        val x1 = r.right.toInt().coerceIn(x0 + 1, src.width); val y1 = r.bottom.toInt().coerceIn(y0 + 1, src.height)
        val w = x1 - x0; val h = y1 - y0; if (w < 4 || h < 4) return null
        // The step is chosen to keep about 60000 samples. A 1000 × 600 region gives step 3, about
        // 66800 pixels.
        val step = max(1, kotlin.math.sqrt(w * h / 60000f).toInt())
        val px = IntArray(w * h); src.getPixels(px, 0, w, x0, y0, w, h)
        if (step == 1) return px
        val sampled = ArrayList<Int>()
        for (y in 0 until h step step) for (x in 0 until w step step) sampled += px[y * w + x]
        return sampled.toIntArray()
    }

    /**
     * Densité d'encre des rangées encrées et longueur médiane des traits horizontaux
     * rapportée à [lineH], sur la région [r] ; null si la région ou l'encre manque.
     */
    fun textStats(b: Bitmap, r: RectF, threshold: Int, lineH: Float): Pair<Float, Float>? {
        val x0 = r.left.toInt().coerceIn(0, b.width - 1); val y0 = r.top.toInt().coerceIn(0, b.height - 1)
        val w = r.right.toInt().coerceIn(x0 + 1, b.width) - x0; val h = r.bottom.toInt().coerceIn(y0 + 1, b.height) - y0
        if (w < 8 || h < 4) return null
        val px = IntArray(w * h); b.getPixels(px, 0, w, x0, y0, w, h)
        val runs = ArrayList<Int>(); var inkRows = 0; var inkPx = 0
        for (y in 0 until h) {
            var run = 0; var rowInk = 0
            for (x in 0 until w) {
                if (lum(px[y * w + x]) < threshold) { rowInk++; run++ }
                else { if (run > 0) runs += run; run = 0 }
            }
            if (run > 0) runs += run
            // A row counts as inked only when more than 1 % of its pixels are dark.
            if (rowInk > w / 100) { inkRows++; inkPx += rowInk }
        }
        if (inkRows < 2 || runs.size < 10) return null
        runs.sort()
        return inkPx.toFloat() / (inkRows * w) to runs[runs.size / 2].toFloat() / max(1f, lineH)
    }

    /**
     * Résultat de [analyze] : pente [tan] des lignes, [bands] de lignes en rangées de l'image
     * d'origine, hauteur de ligne [bandH] et [stats] (densité d'encre des rangées encrées,
     * longueur médiane des traits / hauteur de ligne).
     */
    class Doc(val tan: Float, val bands: List<IntRange>, val bandH: Float?, val stats: Pair<Float, Float>?)

    fun analyze(b: Bitmap, threshold: Int, maxDeg: Float = 4f): Doc {
        // analyse à résolution réduite (~800 px de large) ; les bandes sont rapportées à la résolution d'origine
        val reso = maxOf(1f, b.width / 800f)
        val cw = (b.width / reso).toInt().coerceAtLeast(8); val ch = (b.height / reso).toInt().coerceAtLeast(8)
        val small = if (cw != b.width || ch != b.height) Bitmap.createScaledBitmap(b, cw, ch, true) else b
        val px = IntArray(cw * ch); small.getPixels(px, 0, cw, 0, 0, cw, ch)
        if (small !== b) small.recycle()
        val dark = BooleanArray(px.size) { lum(px[it]) < threshold }
        val dx = ArrayList<Int>(); val dy = ArrayList<Int>()
        for (y in 0 until ch) for (x in 0 until cw) if (dark[y * cw + x]) { dx += x; dy += y }
        /**
         * With fewer than 20 dark pixels there is no slope, no bands and no stats.
         */
        if (dx.size < 20) return Doc(0f, emptyList(), null, null)

        // histogramme des rangées après cisaillement de pente [tan] ; renvoie aussi la marge ajoutée
        fun counts(tan: Float): Pair<IntArray, Int> {
            // The pad covers the largest shift |tan|·cw so sheared rows stay inside the histogram.
            // It is removed again when bands are mapped back.
            val pad = (abs(tan) * cw).toInt() + 1
            val h = IntArray(ch + 2 * pad)
            for (k in dx.indices) {
                // Removes the slope by sampling each dark pixel at y − x·tan. Bands found from
                // this histogram are therefore rows at x = 0 of the sheared image, not rows at
                // mid-width.
                val y = (dy[k] - dx[k] * tan).roundToInt() + pad
                if (y in h.indices) h[y]++
            }
            return h to pad
        }
        var tan = 0f; var best = -1L
        var d = -maxDeg
        /**
         * Sweeps from −maxDeg to +maxDeg in 0.2° steps, which is 41 angles for 4°. With maxDeg = 0
         * it only tests 0°. The .001 absorbs float drift from repeated addition.
         */
        while (d <= maxDeg + .001f) {   // pas de 0,2° : on garde la pente qui concentre le plus l'histogramme
            val t = Math.tan(Math.toRadians(d.toDouble())).toFloat()
            val h = counts(t).first
            val s = h.sumOf { it * it.toLong() }
            // The sum of squares peaks when ink gathers into few rows, that is when the shear
            // matches the text slope. A strict > keeps the lowest angle on a tie.
            if (s > best) { best = s; tan = t }
            d += .2f
        }
        val (hCl, pad) = counts(tan)
        val prof = FloatArray(hCl.size) { hCl[it].toFloat() / cw }   // fraction d'encre par rangée

        val bandsCl = bands(prof, 0.01f, 1)   // rangées > 1 % d'encre, trous d'une rangée fusionnés
        val lh = lineHeight(bandsCl)

        val bands = bandsCl.map {
            // Removes the pad, then scales back by reso. At reso 3 (2400 px wide), histogram rows
            // 100..120 with pad 57 become rows 129..189.
            IntRange(((it.first - pad) * reso).roundToInt(), ((it.last - pad) * reso).roundToInt())
        }

        // stats : densité d'encre des rangées encrées, longueur médiane des traits / hauteur de ligne
        /**
         * Inked rows are counted on the sheared histogram, but runs are counted on unsheared rows
         * of the reduced image.
         */
        val inkRows = hCl.count { it / cw.toFloat() > 0.01f }
        val comps = ArrayList<Int>()
        for (y in 0 until ch) { var c = 0
            for (x in 0 until cw) if (dark[y * cw + x]) c++ else if (c > 0) { comps += c; c = 0 }
            if (c > 0) comps += c
        }
        comps.sort()
        val stats = if (lh != null && inkRows > 0 && comps.size >= 10)
            dx.size.toFloat() / (inkRows * cw) to comps[comps.size / 2].toFloat() / lh
        else null
        /**
         * Line height is scaled back to original rows. Stats are ratios and need no scaling.
         */
        return Doc(tan, bands, lh?.times(reso), stats)
    }

    /** Bandes de rangées (encre > minFrac), tolérant [mergeGap] rangée(s) vide(s) (interlettres). */
    fun bands(rowInk: FloatArray, minFrac: Float = 0.01f, mergeGap: Int = 1): List<IntRange> {
        val out = ArrayList<IntRange>(); var s = -1; var lastInk = -100
        for (i in rowInk.indices) {
            if (rowInk[i] > minFrac) {
                // Ink rows split into separate bands only when more than mergeGap empty rows lie
                // between them. With mergeGap 1, ink at rows 3 and 5 merges, but ink at rows 3 and
                // 6 splits.
                if (s < 0) s = i
                else if (i - lastInk - 1 > mergeGap) { out += s..lastInk; s = i }
                lastInk = i
            }
        }
        if (s >= 0) out += s..lastInk
        return out
    }

    /** Hauteur de ligne : médiane des hauteurs de bandes ≥ 4 px, recalculée sans les bandes > 1,6× la médiane. */
    fun lineHeight(b: List<IntRange>): Float? {
        val hs = b.map { it.last - it.first + 1 }.filter { it >= 4 }.sorted()
        if (hs.isEmpty()) return null
        val med = hs[hs.size / 2]
        // The filtered list always contains med, so indexing never fails. For heights
        // [4,10,11,12,30], med is 11; 30 is dropped and the result is 11.
        return hs.filter { it <= med * 1.6f }[hs.filter { it <= med * 1.6f }.size / 2].toFloat()
    }

    /**
     * Trou libre d'au moins [needH] rangées entre les bandes (sur [total] rangées) dont le centre
     * est le plus proche de [center]. Retourne les bornes (début, fin).
     */
    fun freeGap(b: List<IntRange>, total: Int, needH: Float, center: Float): Pair<Int, Int>? {
        val gaps = ArrayList<Pair<Int, Int>>()
        var prev = 0
        // Gaps run from row 0 to the first band, between bands, and from the last band to total.
        // On equal distance to center, the first gap wins.
        for (g in b) { if (g.first - prev >= needH) gaps += prev to g.first; prev = g.last + 1 }
        if (total - prev >= needH) gaps += prev to total
        return gaps.minByOrNull { abs((it.first + it.second) / 2f - center) }
    }

    /** Profil d'encre par rangée (fraction de pixels sous [threshold]). */
    private fun profile(b: Bitmap, threshold: Int): FloatArray {
        val (w, h) = b.width to b.height; val row = IntArray(w); val prof = FloatArray(h)
        for (y in 0 until h) { b.getPixels(row, 0, w, 0, y, w, 1); prof[y] = row.count { lum(it) < threshold }.toFloat() / w }
        return prof
    }

    private fun probe(p: Paint, text: String, w: Int): Pair<Bitmap, Float> {
        // Height 3 × size with the baseline at 2 × size leaves room for ascenders and descenders.
        // The text is drawn in black with no blur or blend, so a threshold of 128 sees plain
        // glyphs.
        val h = max((p.textSize * 3).toInt(), 8)
        val bmp = Bitmap.createBitmap(w.coerceIn(16, 4000), h, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp); cv.drawColor(Color.WHITE)
        val base = p.textSize * 2f
        cv.drawText(text, 0f, base, Paint(p).apply { color = Color.BLACK; maskFilter = null; xfermode = null })
        return bmp to base
    }

    /** Police imprimée dont les stats, mesurées sur un rendu de [sample], sont les plus proches de [ref]. */
    fun matchFont(ref: Pair<Float, Float>, sample: String): Int {
        // If no printed font yields stats, the first printed index is returned.
        var best = Fonts.HANDS.size; var score = Float.MAX_VALUE   // première imprimée
        for (i in Fonts.PRINTED.indices) {
            val f = Fonts.HANDS.size + i
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Fonts.book(f); textSize = 60f }
            val bmp = probe(p, sample, 1600).first
            val c = analyze(bmp, threshold = 128, maxDeg = 0f).stats
            bmp.recycle()
            if (c != null) {
                // Relative errors, with floors so a near-zero reference does not blow up the
                // score.
                val s = abs(c.first - ref.first) / max(.05f, ref.first) +
                        abs(c.second - ref.second) / max(.01f, ref.second)
                if (s < score) { score = s; best = f }
            }
        }
        return best
    }

    /**
     * Écrit une ligne contenant [word] dans le quadrilatère [quad] (haut-gauche, haut-droit,
     * bas-droit, bas-gauche) de [src], en imitant l'encre, la hauteur, la pente et la graisse
     * du texte du modèle. [font] à -1 : police choisie d'après le modèle.
     */
    fun onModel(src: Bitmap, quad: FloatArray, word: String, font: Int, inkI: Int, highlight: Boolean,
                text: String? = null, seed: Int = Random.nextInt()): Bitmap {
        // A mutable copy is made, so src is never drawn on.
        val out = src.copy(Bitmap.Config.ARGB_8888, true)
        val rnd = Random(seed)
        // rnd drives the generated text, the line start and the highlight jitter, so the same seed
        // reproduces the same result.
        val gen = text ?: BookTexts.generated(rnd)
        val sentence = gen.replace("{MOT}", word)

        val topW = dist(quad[0], quad[1], quad[2], quad[3]); val botW = dist(quad[6], quad[7], quad[4], quad[5])
        val lH = dist(quad[0], quad[1], quad[6], quad[7]); val rH = dist(quad[2], quad[3], quad[4], quad[5])
        val boxW = max(40, ((topW + botW) / 2).roundToInt())
        val boxH = max(8, ((lH + rH) / 2).roundToInt())
        // Extra rows above and below the box give analyze neighbouring lines to measure. For a 600
        // × 40 box, the pad is max(60, 72) = 72 and canonH is 184.
        val pad = max(boxH * 1.5f, boxW * .12f).roundToInt()   // marge au-dessus et au-dessous de la ligne
        val frame = floatArrayOf(0f, pad.toFloat(), boxW.toFloat(), pad.toFloat(), boxW.toFloat(), (pad + boxH).toFloat(), 0f, (pad + boxH).toFloat())
        val canonH = boxH + 2 * pad
        val canon = Bitmap.createBitmap(boxW, canonH, Bitmap.Config.ARGB_8888)
        val cv = Canvas(canon); cv.drawColor(Color.WHITE)
        val m2p = Matrix(); m2p.setPolyToPoly(frame, 0, quad, 0, 4)
        val inv = Matrix(); m2p.invert(inv)
        // Drawing src through inv rectifies the quad into the canonical strip, with the quad at
        // rows pad..pad+boxH.
        cv.concat(inv); cv.drawBitmap(src, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))

        // lus sur le canonique : encre, fond, bandes, pente, stats
        val sampled = sampleInk(canon, RectF(0f, 0f, boxW.toFloat(), canonH.toFloat()))
        val inkColor = sampled?.first ?: ink(inkI)
        // The threshold sits halfway between sampled ink and background luminance. It is 128 when
        // sampling failed, and then analyze is skipped.
        val threshold = if (sampled != null) (lum(sampled.first) + lum(sampled.second)) / 2 else 128
        val analysis = if (sampled != null) analyze(canon, threshold) else null
        canon.recycle()
        val bands = analysis?.bands ?: emptyList()
        val lineH = analysis?.bandH
        val stats = analysis?.stats
        val tan = analysis?.tan ?: 0f

        val fontF = if (font == Fonts.AUTO) {
            if (stats != null) matchFont(stats, sentence.take(70)) else Fonts.HANDS.size + 4
        } else font
        val tp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = Fonts.book(fontF); color = inkColor; style = Paint.Style.FILL_AND_STROKE
            textSize = 100f
        }

        // proportions de l'encre de la police à 100 px : hauteur de bande et position de la ligne de base
        val (bmp2, base) = probe(tp, sentence, 2400)
        val best = bands(profile(bmp2, 128), 0.01f, 1).maxByOrNull { it.last - it.first }
        bmp2.recycle()

        // Both ratios are per pixel of text size because the probe renders at 100 px. A band
        // spanning rows 0..94 gives .95, the same as the default.
        val inkRatio = if (best != null) (best.last - best.first + 1) / 100f else .95f
        val baseRatio = if (best != null) (base - best.first) / 100f else .75f
        // The size is chosen so the glyphs' inked height matches the model's line height, or 80 %
        // of the box height when no lines were found.
        var size = (lineH ?: boxH * .8f) / inkRatio
        tp.textSize = size
        // le mot occupe au plus la moitié de la largeur
        val cap = boxW * .5f
        // Keeps the word to at most half the box width.
        if (tp.measureText(word) > cap) { size *= cap / tp.measureText(word); tp.textSize = size }

        // ligne posée dans le trou libre le plus proche du centre prévu, sinon au centre
        val centerY = pad + boxH / 2f - boxW / 2f * tan
        val lineSpan = inkRatio * size
        val slack = boxH / 2f + .5f * lineSpan
        fun inZone(pair: Pair<Int, Int>?) = pair?.takeIf { abs((it.first + it.second) / 2f - centerY) <= slack }
        // First looks for a gap 1.05 line spans high, then settles for 0.7. Either gap must have
        // its centre within slack of centerY, otherwise the line goes at centerY.
        val slot = inZone(freeGap(bands, canonH, 1.05f * lineSpan, centerY)) ?: inZone(freeGap(bands, canonH, 0.7f * lineSpan, centerY))
        // The baseline sits half a line span above the slot's centre, plus the font's
        // top-of-ink-to-baseline distance.
        val baseY = (slot?.let { (it.first + it.second) / 2f - lineSpan / 2f } ?: (centerY - lineSpan / 2f)) + baseRatio * size

        // rendu au ×3
        val rz = 3f
        tp.textSize = size * rz
        tp.maskFilter = BlurMaskFilter(max(.6f, size * .025f) * rz, BlurMaskFilter.Blur.NORMAL)
        tp.strokeWidth = 0f
        // graisse : épaisseur de trait dont la densité d'encre approche celle du modèle
        if (stats != null) {
            var bestDiff = Float.MAX_VALUE; var bestStroke = 0f
            // Tries nine stroke widths from 0 to 9.6 % of the text size. It keeps the one whose
            // ink density is closest to the model's.
            for (k in 0 until 9) {
                val sw = tp.textSize * .012f * k
                val pk = Paint(tp).apply { strokeWidth = sw }
                val bmp = probe(pk, sentence, (boxW * 3).coerceAtMost(4000)).first
                val s = analyze(bmp, 128, 0f).stats
                bmp.recycle()
                if (s != null && abs(s.first - stats.first) < bestDiff) {
                    bestDiff = abs(s.first - stats.first); bestStroke = sw
                }
            }
            tp.strokeWidth = bestStroke
        }

        val big = Bitmap.createBitmap(boxW * 3, canonH * 3, Bitmap.Config.ARGB_8888)
        // skew(0, tan) maps y to y + tan·x, putting back the slope that analyze removed. The
        // baseline chosen in sheared coordinates then follows the model's lines.
        val cvB = Canvas(big); cvB.skew(0f, tan)
        val (line, tIdx) = randomLine(gen, word, boxW * rz, { tp.measureText(it) }, rnd)
        val y = baseY * rz
        if (highlight) {
            val (tok, x) = line[tIdx]
            // When the token begins with word, only the word's width is highlighted, leaving
            // trailing punctuation out. Otherwise the whole token is covered.
            val tw = tp.measureText(if (!tok.startsWith(word)) tok else word)
            val hi = RectF(x - tp.textSize * .12f, y - tp.textSize * .8f, x + tw + tp.textSize * .12f, tp.textSize * .26f + y)
            val jt = tp.textSize * .04f
            val pth = Path().apply {
                moveTo(hi.left, hi.top + rnd.nextFloat() * jt); lineTo(hi.right, hi.top + rnd.nextFloat() * jt)
                lineTo(hi.right - rnd.nextFloat() * jt, hi.bottom - rnd.nextFloat() * jt)
                lineTo(hi.left + rnd.nextFloat() * jt, hi.bottom - rnd.nextFloat() * jt); close()
            }
            cvB.drawPath(pth, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(200, 255, 238, 0) })
        }
        for ((tok, x) in line) cvB.drawText(tok, x, y, tp)

        // retour du canonique ×3 vers la photo, fusion en assombrissement
        val mtx = Matrix()
        // Scales the ×3 canvas back to canonical units, then maps it onto the quad with m2p.
        mtx.setScale(1f / rz, 1f / rz); mtx.postConcat(m2p)
        Canvas(out).drawBitmap(big, mtx, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            // big starts transparent, so only drawn pixels affect the photo, and DARKEN lets them
            // only darken it.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DARKEN)
        })
        big.recycle()
        return out
    }

    private fun dist(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x1 - x2; val dy = y1 - y2; return sqrt(dx * dx + dy * dy)
    }
}
