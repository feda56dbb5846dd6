package fr.braretia.iris

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import java.nio.ByteBuffer

/**
 * Dessine le nom de la carte en reflet blanc (236,238,242) dans la pupille des yeux détectés,
 * en évitant les reflets clairs déjà présents et en estompant ceux qui restent sous les glyphes.
 */
object CardRenderer {

    /** Copie src et y dessine le nom court de la carte. */
    fun render(src: Bitmap, eyes: List<Eye>, card: Card, prefs: Prefs, allEyes: Boolean = false): Bitmap {
        val out = src.copy(Bitmap.Config.ARGB_8888, true)
        drawOn(out, eyes, listOf(card.shortName), prefs, allEyes)
        return out
    }

    /** Dessine le mot sur la bitmap « out », dans chaque pupille retenue par prefs.eyes (toutes si allEyes).
     *  choices : la première variante lisible (>= MIN_WORD_PX) l'emporte, la dernière sert de repli.
     *  sizeMul : multiplicateur de taille du texte. Renvoie la plus grande hauteur de texte dessinée. */
    fun drawOn(out: Bitmap, eyes: List<Eye>, choices: List<String>, prefs: Prefs,
               allEyes: Boolean = false, sizeMul: Float = 1f): Float {
        val canvas = Canvas(out)
        val targets = when {
            allEyes -> eyes
            prefs.eyes == 1 -> eyes.take(1)
            // prefs.eyes 1 keeps the first eye and 2 keeps the last. Any other value keeps all
            // eyes.
            prefs.eyes == 2 -> eyes.takeLast(1)
            else -> eyes
        }
        var bottom = 0f
        // Stays 0 when there is no target eye.
        for (eye in targets) bottom = maxOf(bottom, drawInPupil(out, canvas, eye, choices, prefs, sizeMul))
        return bottom
    }

    /** Force la présentation TEXTE (U+FE0E) sur les symboles ♠♥♣♦, où qu'ils soient dans la chaîne. */
    private fun textGlyphs(s: String) = s.replace(Regex("([♠♥♣♦])"), "$1\uFE0E")

    private const val MIN_WORD_PX = 6f  // taille minimale pour préférer une variante de choices au repli
    private const val MIN_GLYPH_PX = 5f  // hauteur minimale visée pour un glyphe

    private fun drawInPupil(out: Bitmap, canvas: Canvas, eye: Eye, choices: List<String>, prefs: Prefs, sizeMul: Float): Float {
        val r = eye.irisRadius
        val pr = maxOf(4f, r * 0.40f)           // rayon utile dans la pupille
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD); textAlign = Paint.Align.CENTER
        }
        // avec sizeMul > 1, le plafond peut monter jusqu'à 85 % du rayon d'iris
        val rMax = if (sizeMul > 1f) maxOf(pr * 0.92f, r * 0.85f) else pr * 0.92f
        // rayon visé, réglé par textScale et sizeMul, sans dépasser rMax
        val ceilSize = minOf(rMax, pr * 0.92f * prefs.textScale / 100f * sizeMul)

        // 1) la dernière variante sert de repli ; la première des autres qui atteint MIN_WORD_PX l'emporte.
        var lines = listOf(textGlyphs(choices.last()))
        // The fallback size is computed first and is kept if no other variant reaches MIN_WORD_PX.
        var size = fitMin(p, lines, ceilSize, rMax)
        for (c in choices.dropLast(1)) {
            val trial = listOf(textGlyphs(c))
            val s = fitMin(p, trial, ceilSize, rMax)
            if (s >= MIN_WORD_PX) { lines = trial; size = s; break }
        }
        // 2) un mot long sans symbole passe sur deux lignes s'il en ressort plus de 20 % plus gros.
        val ls = lines[0]
        if (ls.length >= 6 && ls.none { it in "♠♥♣♦" }) {
            val h = Card.halves(ls)
            if (h.first.isNotEmpty() && h.second.isNotEmpty()) {
                val hs = fitMin(p, listOf(h.first, h.second), ceilSize, rMax)
                // The word switches to two lines only if they come out more than 20 % larger.
                if (hs > size * 1.2f) { size = hs; lines = listOf(h.first, h.second) }
            }
        }
        p.textSize = size
        if (lines.size == 2) return drawTwoLines(out, canvas, eye, pr, ceilSize, lines, p, prefs)
        // Opacity is clamped to 20..100 percent. For example, 50 gives alpha 127.
        val alpha = (prefs.opacity.coerceIn(20, 100) * 255 / 100)
        p.color = Color.argb(alpha, 236, 238, 242)         // blanc, opacité réglée par prefs.opacity
        p.maskFilter = BlurMaskFilter(maxOf(0.25f, size * 0.035f), BlurMaskFilter.Blur.NORMAL)   // reflet adouci

        val t = lines[0]
        // LEFT alignment makes the bounds relative to the drawText origin, so subtracting
        // exactCenterX/Y centres the ink exactly on `place`.
        val tb = Rect(); p.textAlign = Paint.Align.LEFT; p.getTextBounds(t, 0, t.length, tb)
        val place = placeText(out, eye, pr, tb.width() / 2f + 1f, tb.height() / 2f + 1f)
        val drawX = place.x - tb.exactCenterX(); val drawY = place.y - tb.exactCenterY()
        // 3) on estompe d'abord les reflets clairs sous le glyphe.
        if (place.overlap > 0) hideUnderGlyphs(out, eye, pr, t, p, drawX, drawY, place.threshold)
        canvas.save()
        // clip : disque centré sur l'œil, élargi de la distance entre l'œil et le texte
        val textOffset = kotlin.math.sqrt(((place.x - eye.x) * (place.x - eye.x) + (place.y - eye.y) * (place.y - eye.y)).toDouble()).toFloat()
        // The clip radius is never below pr. It grows by the text's offset from the eye centre, so
        // a shifted word is not cut off.
        val clip = Path().apply { addCircle(eye.x, eye.y, maxOf(pr, ceilSize + textOffset + 1f), Path.Direction.CW) }
        canvas.clipPath(clip); canvas.drawText(t, drawX, drawY, p); canvas.restore()
        return tb.height().toFloat()
    }

    /** Mot en deux lignes centrées sur la position choisie, séparées d'un interligne de 12 % de la taille.
     *  Les reflets clairs sont estompés ligne par ligne avant chaque tracé. Renvoie la plus haute ligne. */
    private fun drawTwoLines(out: Bitmap, canvas: Canvas, eye: Eye, pr: Float, ceilSize: Float, lines: List<String>, p: Paint, prefs: Prefs): Float {
        val size = p.textSize
        val alpha = (prefs.opacity.coerceIn(20, 100) * 255 / 100)
        p.color = Color.argb(alpha, 236, 238, 242)
        p.maskFilter = BlurMaskFilter(maxOf(0.25f, size * 0.035f), BlurMaskFilter.Blur.NORMAL)
        p.textAlign = Paint.Align.LEFT
        val bounds = ArrayList<Rect>(lines.size)
        for (l in lines) Rect().also { p.getTextBounds(l, 0, l.length, it) }.let { bounds.add(it) }
        val gap = size * 0.12f
        // A single gap is counted, which matches fits() for two lines.
        val totalH = bounds.sumOf { it.height() } + gap
        val totalW = bounds.maxOf { it.width() }
        val place = placeText(out, eye, pr, totalW / 2f + 1f, totalH / 2f + 1f)
        val topY = place.y - totalH / 2f
        canvas.save()
        val textOffset = kotlin.math.sqrt(((place.x - eye.x) * (place.x - eye.x) + (place.y - eye.y) * (place.y - eye.y)).toDouble()).toFloat()
        val clip = Path().apply { addCircle(eye.x, eye.y, maxOf(pr, ceilSize + textOffset + 1f), Path.Direction.CW) }
        canvas.clipPath(clip)
        var y = topY
        for ((i, l) in lines.withIndex()) {
            val b = bounds[i]
            // Setting dy to y - b.top puts the top of each line's ink at y.
            val dx = place.x - b.exactCenterX(); val dy = y - b.top
            if (place.overlap > 0) hideUnderGlyphs(out, eye, pr, l, p, dx, dy, place.threshold)
            canvas.drawText(l, dx, dy, p)
            y += b.height() + gap
        }
        canvas.restore()
        return bounds.maxOf { it.height() }.toFloat()
    }

    /**
     * Integer luma with weights 0.299/0.587/0.114, giving a range of 0..255.
     */
    private fun lum(c: Int) = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000

    /** Seuil de luminance d'un reflet : médiane de luminance dans le disque d'iris (au moins pr),
     *  plus max(45, 40 % de l'écart au blanc), jamais sous 110. 256 = pas de seuil utilisable. */
    private fun catchLightThreshold(out: Bitmap, eye: Eye, pr: Float): Int {
        val r = eye.irisRadius.coerceAtLeast(pr)
        val x0 = maxOf(0, (eye.x - r).toInt()); val x1 = minOf(out.width - 1, (eye.x + r).toInt() + 1)
        val y0 = maxOf(0, (eye.y - r).toInt()); val y1 = minOf(out.height - 1, (eye.y + r).toInt() + 1)
        val w = x1 - x0 + 1; val h = y1 - y0 + 1
        // 256 is above any luminance, so no pixel can count as bright. placeText then returns the
        // eye centre with overlap 0.
        if (w < 3 || h < 3) return 256
        val px = IntArray(w * h); out.getPixels(px, 0, w, x0, y0, w, h)
        val lums = ArrayList<Int>()
        for (yy in 0 until h) for (xx in 0 until w) {
            // The test uses pixel centres, hence the +0.5.
            val dx = (x0 + xx + 0.5f) - eye.x; val dy = (y0 + yy + 0.5f) - eye.y
            if (dx * dx + dy * dy <= r * r) lums.add(lum(px[yy * w + xx]))
        }
        if (lums.size < 8) return 256
        // For an even count, this takes the upper median.
        lums.sort(); val med = lums[lums.size / 2]
        // Examples: median 100 gives 100 + max(45, 62) = 162; median 200 gives 245; median 30
        // gives max(110, 120) = 120.
        return maxOf(110, med + maxOf(45, ((255 - med) * 0.4f).toInt()))
    }

    private class Place(val x: Float, val y: Float, val overlap: Int, val threshold: Int)

    /** Choisit le centre du texte : Place.overlap = nombre de pixels plus clairs que le seuil dans le
     *  rectangle du texte. On essaie le centre de l'œil, puis 7 anneaux de 16 positions jusqu'à 0.35·pr ;
     *  on s'arrête au premier zéro, sinon on garde une position qui divise au moins par deux le recouvrement. */
    private fun placeText(out: Bitmap, eye: Eye, pr: Float, hw: Float, hh: Float): Place {
        val thr = catchLightThreshold(out, eye, pr)
        val stride = 0.35f * pr
        val search = maxOf(hw, hh) + stride + 2
        val bx0 = maxOf(0, (eye.x - search).toInt()); val bx1 = minOf(out.width - 1, (eye.x + search).toInt() + 1)
        val by0 = maxOf(0, (eye.y - search).toInt()); val by1 = minOf(out.height - 1, (eye.y + search).toInt() + 1)
        val bw = bx1 - bx0 + 1; val bh = by1 - by0 + 1
        /**
         * With thr 256 nothing is bright, so the text stays at the eye centre and no fading
         * happens.
         */
        if (bw < 3 || bh < 3 || thr > 255) return Place(eye.x, eye.y, 0, thr)
        val px = IntArray(bw * bh); out.getPixels(px, 0, bw, bx0, by0, bw, bh)
        val bright = BooleanArray(bw * bh) { lum(px[it]) > thr }
        fun overlap(cx: Float, cy: Float): Int {
            var n = 0
            val ax0 = maxOf(0, (cx - hw - bx0).toInt()); val ax1 = minOf(bw - 1, (cx + hw - bx0).toInt())
            val ay0 = maxOf(0, (cy - hh - by0).toInt()); val ay1 = minOf(bh - 1, (cy + hh - by0).toInt())
            for (yy in ay0..ay1) for (xx in ax0..ax1) if (bright[yy * bw + xx]) n++
            return n
        }
        var best = Place(eye.x, eye.y, overlap(eye.x, eye.y), thr)
        if (best.overlap == 0) return best
        for (ring in 1..7) {
            // Rings run from 0.05·pr to 0.35·pr. For example, with pr = 20 the radii go from 1 px
            // to 7 px in 1 px steps.
            val rad = pr * 0.35f * ring / 7; val n = 16
            for (k in 0 until n) {
                val a = 2.0 * Math.PI * k / n
                val cx = eye.x + (kotlin.math.cos(a) * rad).toFloat()
                val cy = eye.y + (rad * kotlin.math.sin(a)).toFloat()
                val o = overlap(cx, cy)
                if (o == 0) return Place(cx, cy, 0, thr)
                // A position replaces the best one only if it at least halves the overlap. Small
                // gains never move the text off-centre.
                if (o * 2 < best.overlap) best = Place(cx, cy, o, thr)
            }
        }
        return best
    }

    /** Estompe les pixels clairs (au-dessus de thr - 30) sous le glyphe dilaté et flouté, en les fondant
     *  vers la couleur moyenne des pixels les plus sombres autour de l'œil (luminance <= médiane). */
    private fun hideUnderGlyphs(out: Bitmap, eye: Eye, pr: Float, text: String, p: Paint, tx: Float, ty: Float, thr: Int) {
        val tb = Rect(); p.getTextBounds(text, 0, text.length, tb)
        val pad = (p.textSize * 0.3f).toInt() + 2
        val gx0 = maxOf(0, (tx + tb.left).toInt() - pad); val gy0 = maxOf(0, (ty + tb.top).toInt() - pad)
        val gx1 = minOf(out.width - 1, (tx + tb.right).toInt() + pad); val gy1 = minOf(out.height - 1, (ty + tb.bottom).toInt() + pad)
        val gw = gx1 - gx0 + 1; val gh = gy1 - gy0 + 1
        if (gw < 2 || gh < 2) return
        val amask = Bitmap.createBitmap(gw, gh, Bitmap.Config.ALPHA_8)  // le glyphe dilaté et flouté
        val pm = Paint(p).apply { color = 0xFF000000.toInt(); alpha = 255; style = Paint.Style.FILL_AND_STROKE
            // The stroke widens the glyph by 10 % of the size, and the blur feathers its edge.
            strokeWidth = maxOf(1f, p.textSize * 0.10f)
            maskFilter = BlurMaskFilter(maxOf(0.8f, p.textSize * 0.08f), BlurMaskFilter.Blur.NORMAL) }
        // Drawing is shifted by (gx0, gy0) so the mask covers the same area as px.
        Canvas(amask).drawText(text, tx - gx0, ty - gy0, pm)
        val mask = ByteArray(gw * gh)
        val mrow = amask.rowBytes
        if (mrow == gw) amask.copyPixelsToBuffer(ByteBuffer.wrap(mask))
        else {  // lignes ALPHA_8 avec remplissage : recopie ligne par ligne
            val padded = ByteArray(mrow * gh)
            amask.copyPixelsToBuffer(ByteBuffer.wrap(padded))
            for (yy in 0 until gh) System.arraycopy(padded, yy * mrow, mask, yy * gw, gw)
        }
        amask.recycle()
        val px = IntArray(gw * gh); out.getPixels(px, 0, gw, gx0, gy0, gw, gh)
        // zone de référence : carré de demi-côté 1.2·pr autour de l'œil
        val pw = minOf(out.width - 1, (eye.x + 1.2f * pr).toInt()) - maxOf(0, (eye.x - 1.2f * pr).toInt()) + 1
        val ph = minOf(out.height - 1, (eye.y + 1.2f * pr).toInt()) - maxOf(0, (eye.y - 1.2f * pr).toInt()) + 1
        if (pw < 2 || ph < 2) return
        val ppx = IntArray(pw * ph); out.getPixels(ppx, 0, pw, maxOf(0, (eye.x - 1.2f * pr).toInt()), maxOf(0, (eye.y - 1.2f * pr).toInt()), pw, ph)
        // couleur de fond : moyenne des pixels dont la luminance ne dépasse pas la médiane
        val sorted = ArrayList<Int>(ppx.size)
        for (c in ppx) sorted.add(lum(c)); sorted.sort()
        // Pixels at or below this median luminance supply the fill colour.
        val medianLum = sorted[sorted.size / 2]
        var rr = 0L; var gg = 0L; var bb = 0L; var dark = 0
        for (c in ppx) if (lum(c) <= medianLum) { rr += Color.red(c); gg += Color.green(c); bb += Color.blue(c); dark++ }
        if (dark == 0) return
        val fillC = intArrayOf((rr / dark).toInt(), (gg / dark).toInt(), (bb / dark).toInt())
        val inkLight = thr - 30
        var changed = false
        for (i in px.indices) {
            val m = (mask[i].toInt() and 0xFF) / 255f
            // Near-zero mask values are skipped so that the blur tail leaves no traces.
            if (m <= 0.02f) continue
            val c = px[i]
            // Ramp over 40 luminance steps above thr - 30. For example, with thr 160 a pixel of
            // luminance 150 gets t = 0.5, and one of 170 or more gets t = 1.
            val t = ((lum(c) - inkLight) / 40f).coerceIn(0f, 1f)  // plus le pixel est clair, plus il est recouvert
            val c2 = m * t; if (c2 <= 0f) continue
            val k = 1f - c2
            // k + c2 = 1, so each channel stays within 0..255. The alpha byte of the source pixel
            // is kept.
            px[i] = (c and 0xFF000000.toInt()) or
                ((Color.red(c) * k + fillC[0] * c2).toInt() shl 16) or
                ((Color.green(c) * k + fillC[1] * c2).toInt() shl 8) or
                (Color.blue(c) * k + fillC[2] * c2).toInt()
            changed = true
        }
        // Pixels are written back only when at least one has changed.
        if (changed) out.setPixels(px, 0, gw, gx0, gy0, gw, gh)
    }

    private fun fitMin(paint: Paint, lines: List<String>, r: Float, rMax: Float): Float {
        val s = fit(paint, lines, r)
        if (glyphHeight(paint, lines[0], s) >= MIN_GLYPH_PX) return s
        val sHigh = fit(paint, lines, rMax)
        // If even rMax cannot reach MIN_GLYPH_PX, the largest allowed size is used.
        if (glyphHeight(paint, lines[0], sHigh) < MIN_GLYPH_PX) return sHigh
        var lo = s; var hi = sHigh
        // Invariant: hi reaches MIN_GLYPH_PX and lo does not. After 20 halvings, hi is the
        // smallest such size found.
        repeat(20) { val m = (lo + hi) / 2f; if (glyphHeight(paint, lines[0], m) >= MIN_GLYPH_PX) hi = m else lo = m }
        return hi
    }
    private fun glyphHeight(paint: Paint, t: String, size: Float): Float {
        paint.textSize = size; val r = Rect(); paint.getTextBounds(t, 0, t.length, r); return r.height().toFloat()
    }

    private fun fit(paint: Paint, lines: List<String>, r: Float): Float {
        // Bisection keeps lo as a fitting size. It converges on the largest size whose text box
        // fits within radius r.
        var lo = 1f; var hi = r * 2f; repeat(24) { val mid = (lo + hi) / 2f; if (fits(paint, lines, r, mid)) lo = mid else hi = mid }; return lo
    }
    private fun fits(paint: Paint, lines: List<String>, r: Float, size: Float): Boolean {
        paint.textSize = size; var w = 0; var h = 0
        for (l in lines) { val b = Rect(); paint.getTextBounds(l, 0, l.length, b); w = maxOf(w, b.width()); h += b.height() }
        // The 12 % gap matches the one drawTwoLines uses, so the fitted size matches what is
        // drawn.
        if (lines.size > 1) h += (size * 0.12f * (lines.size - 1)).toInt()
        val hw = w / 2f; val hh = h / 2f
        // The text box fits when its half-diagonal is within r. For example, half-sizes 12 × 5
        // give 13, which fits r = 13.
        return kotlin.math.sqrt((hw * hw + hh * hh).toDouble()).toFloat() <= r
    }
}
