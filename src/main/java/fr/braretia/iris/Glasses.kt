/*
 * Builds reflections of the card's text on spectacle lenses estimated over the first detected
 * face's eyes. lenses() crops a window around both eyes, shrinks it so the eye gap is at most 220
 * px, hands its luma to LensFinder.find and maps the lenses it returns back to image coordinates.
 * prepare() pairs each lens with a text from texts() and builds one Reflect per non-blank text.
 * Each Reflect renders, once and at construction, an ARGB layer over its box from a blurred
 * background tint, a rim shade and a blurred text mask. still() and scheduleGallery() then hand
 * the layer/box pairs to Layers for compositing.
 */
package fr.braretia.iris

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.Log
import java.nio.ByteBuffer
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Lunettes : reflets du texte de la carte plaqués sur des verres estimés autour des deux yeux
 *  du visage. La taille des verres vient de l'écart et de la largeur des yeux ; leur forme est
 *  calée sur la monture quand LensFinder la trouve, sinon elle reste estimée. */
object Glasses {
    /** Largeur d'un œil en rayons d'iris (repli quand les coins de l'œil manquent). */
    const val EYE_PER_IRIS = 5.2f

    /** Textes affichés sur chaque verre, dans l'ordre des verres, selon les réglages. */
    fun texts(card: Card, prefs: Prefs): List<String> {
        // For word cards, split mode 1 puts the whole word on the first lens and an empty string
        // on the second, which prepare() then skips as blank.
        if (card.isWord) {
            val w = card.word!!
            val base = if (prefs.glassesWordSplit == 1) listOf(w, "") else listOf(card.valueText, card.suitWord)
            return if (prefs.glassesInvert) base.reversed() else base
        }
        val suit = if (prefs.glassesSuitWords) card.suitWord else card.suitSymbol
        val base = when (prefs.glassesContent) {
            Prefs.GLASSES_NUMBER_NAME -> listOf(card.value.toString(), card.valueName)
            // Content 2 shows the short name on both lenses; any value other than number-name or 2
            // falls back to value text plus suit.
            2 -> listOf(card.shortName, card.shortName)
            else -> listOf(card.valueText, suit)
        }
        // Inverting only swaps which lens gets which text, e.g. [value, suit] becomes [suit,
        // value].
        return if (prefs.glassesInvert) base.reversed() else base
    }

    /** Un verre : centre, demi-axes et angle en coordonnées image. fitted = forme calée sur la
     *  monture ; radial = profil radial précis du verre, s'il est connu. */
    data class Lens(
        val cx: Float,
        val cy: Float,
        val rx: Float,
        val ry: Float,
        val angle: Float,
        val fitted: Boolean = false,
        val radial: FloatArray? = null,
    ) {
        fun moved(dx: Float, dy: Float) = copy(cx = cx + dx, cy = cy + dy)
        /**
         * Half-axes are clamped at 4 px so repeated shrinking never drives rx or ry to zero, which
         * rhoAt divides by.
         */
        fun scaled(f: Float) = copy(rx = (rx * f).coerceAtLeast(4f), ry = (ry * f).coerceAtLeast(4f))

        /** Distance normalisée au bord du verre (≤ 1 à l'intérieur), point en coordonnées image. */
        fun rhoAt(x: Float, y: Float): Float {
            // The point is rotated by minus the lens angle into the lens frame and divided by the
            // half-axes, so LensFinder.rho works on a unit shape, using the radial profile when
            // there is one.
            val c = cos(-angle.toDouble()).toFloat()
            val s = sin(-angle.toDouble()).toFloat()
            val lx = x - cx
            val ly = y - cy
            val ex = (lx * c - ly * s) / rx
            val ey = (lx * s + ly * c) / ry
            return LensFinder.rho(ex, ey, radial)
        }

        fun contains(x: Float, y: Float) = rhoAt(x, y) <= 1f

        // Égalité par identité.
        override fun equals(other: Any?) = this === other

        /**
         * Equality and hash are both identity-based, so two lenses with equal fields stay distinct
         * as keys and in sets.
         */
        override fun hashCode() = System.identityHashCode(this)
    }

    /** Reflet d'un texte sur un verre. */
    class Reflect(src: Bitmap, initial: Lens, val text: String, val card: Card, prefs: Prefs) {
        /**
         * lens is declared before box and layer so that lensBox() and the init block read the
         * initial lens. Assigning a new lens only sets dirty; box and layer stay as built from the
         * initial lens, and dirty can only become true here.
         */
        var lens: Lens = initial
            set(v) { field = v; dirty = true }
        var dirty = false
            private set

        /** Zone englobant le verre plus une marge, en coordonnées image. */
        val box: RectF = lensBox()

        /** Calque ARGB du reflet sur la zone box, transparent hors du verre. */
        val layer: Bitmap

        /**
         * Half-extents of a rotated ellipse's bounding box, plus a 4 px margin: with angle 0, rx
         * 50 and ry 30 the box is 54 by 34 px on each side of the centre.
         */
        fun lensBox(): RectF {
            val a = lens.angle
            val ex = lens.rx * cos(a.toDouble()).toFloat()
            val ey = lens.ry * sin(a.toDouble()).toFloat()
            val hx = sqrt((ex * ex + ey * ey).toDouble()).toFloat() + 4f
            val fx = lens.rx * sin(a.toDouble()).toFloat()
            val fy = lens.ry * cos(a.toDouble()).toFloat()
            val hy = sqrt((fx * fx + fy * fy).toDouble()).toFloat() + 4f
            return RectF(lens.cx - hx, lens.cy - hy, lens.cx + hx, lens.cy + hy)
        }

        /** Contour du verre ; en debug, vert si calé sur la monture, orange sinon. */
        fun outline(debug: Boolean = false): Bitmap {
            val fb = lensBox()
            // The outline is drawn at scale k so its longest side is at most 400 px, and the
            // bitmap is never smaller than 4 by 4.
            val k = min(1f, 400f / max(fb.width(), fb.height()))
            val w = max(4, (fb.width() * k).roundToInt())
            val h = max(4, (fb.height() * k).roundToInt())
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val cv = Canvas(bmp)
            // Moving the origin to the lens centre and then rotating lets the shape below be
            // traced in the lens's own unrotated frame.
            cv.translate((lens.cx - fb.left) * k, (lens.cy - fb.top) * k)
            cv.rotate(Math.toDegrees(lens.angle.toDouble()).toFloat())
            val col = when {
                !debug -> Color.argb(210, 255, 255, 255)
                lens.fitted -> Color.rgb(60, 230, 80)
                else -> Color.rgb(255, 165, 0)
            }
            val pt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = max(2f, 3f * k * max(1f, fb.width() / 400f))
                color = col
            }
            val p = Path()
            // With j running from 0 to n inclusive there are 121 points, the last landing on the
            // first angle before close().
            val n = 120
            for (j in 0..n) {
                val t = (2.0 * Math.PI * j / n).toFloat()
                val ca = cos(t); val sa = sin(t)
                val radial = lens.radial
                // The radius along direction t comes from the radial profile when known, otherwise
                // from the inverse of seRho with the default shape exponent.
                val r = if (radial != null) LensFinder.radialAt(radial, t)
                        else 1f / LensFinder.seRho(ca, sa, LensFinder.SHAPE_N)
                val px = ca * r * lens.rx * k
                val py = sa * r * lens.ry * k
                if (j == 0) p.moveTo(px, py) else p.lineTo(px, py)
            }
            p.close()
            cv.drawPath(p, pt)
            return bmp
        }

        init {
            val lb = lensBox()
            // The crop of src is scaled so its longest side is at most 720 px and at least 8 px;
            // all later masks share this w by h grid.
            val k = min(1f, 720f / max(lb.width(), lb.height()))
            val w = max(8, (lb.width() * k).roundToInt())
            val h = max(8, (lb.height() * k).roundToInt())
            val crop = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            Canvas(crop).drawBitmap(
                src, Rect(lb.left.toInt(), lb.top.toInt(), lb.right.toInt(), lb.bottom.toInt()),
                Rect(0, 0, w, h), Paint(Paint.FILTER_BITMAP_FLAG),
            )
            val px = IntArray(w * h)
            crop.getPixels(px, 0, w, 0, 0, w, h)
            crop.recycle()
            // Fond flouté de la zone : sert de teinte au reflet.
            val blurPx = boxBlur(px, w, h, max(2, (w * 0.06f).roundToInt()), 2)
            // Ombrage radial : 0 au bord du verre, croît vers le centre (plafonné à 1).
            val shade = FloatArray(w * h)
            val aCos = cos(-lens.angle.toDouble()).toFloat()
            val aSin = sin(-lens.angle.toDouble()).toFloat()
            // rimFit sets how steep the shade ramp is: with k 1, rx 100 and ry 80 it is 80 / 1.5 ≈
            // 53, so shade reaches 1 once rho drops below about 0.981, leaving only a thin fade at
            // the rim.
            val rimFit = (min(lens.rx, lens.ry) * k / max(0.8f, k * 1.5f))
            for (row in 0 until h) for (col in 0 until w) {
                // Each pixel centre is mapped back to image coordinates by dividing by k before
                // being tested against the lens.
                val ix = lb.left + (col + 0.5f) / k
                val iy = lb.top + (row + 0.5f) / k
                val ex = (ix - lens.cx) * aCos - (iy - lens.cy) * aSin
                val ey = (ix - lens.cx) * aSin + (iy - lens.cy) * aCos
                val d = LensFinder.rho(
                    ex / lens.rx, ey / lens.ry, lens.radial,
                )
                // Outside the lens rho exceeds 1, so the shade goes negative and is clamped to 0;
                // the loop below skips those pixels and leaves them fully transparent.
                shade[row * w + col] = ((1f - d) * rimFit).coerceIn(0f, 1f)
            }
            // Masque du texte : version presque nette et halo large.
            val textMaskPx = textMask(w, h, k, prefs.glassesCardSize / 100f)
            // soft uses two small blurs (0.6% then 0.4% of the width, at least 1 px); haloMask
            // uses two 3% blurs (at least 2 px) for a wide glow.
            val soft = boxBlurF(
                boxBlurF(textMaskPx, w, h, max(1, (w * 0.006f).roundToInt())), w, h,
                max(1, (w * 0.004f).roundToInt()),
            )
            val haloMask = boxBlurF(
                boxBlurF(textMaskPx, w, h, max(2, (w * 0.03f).roundToInt())), w, h,
                max(2, (w * 0.03f).roundToInt()),
            )
            // Bruit de texture du verre.
            val verreNoise = VanishFx.noise(w, h, max(4, w / 10), 61L)
            val intensity = prefs.glassesIntensity / 100f
            // The red tint is chosen from the text's characters, so it applies only when a heart
            // or diamond symbol is actually drawn.
            val cardRed = text.any { it == '♥' || it == '♦' }
            val out = IntArray(w * h)
            for (p in 0 until w * h) {
                val sh = shade[p]
                if (sh <= 0f) continue
                val mx = p % w
                val my = p / w
                // The same cell size, a tenth of the width and at least 4, is passed to both
                // noise() and at(); strength is scaled by 0.80 plus 0.20 times the sampled value.
                val noise = 0.80f + 0.20f * VanishFx.at(verreNoise, w, mx, my, max(4, w / 10))
                val centro = soft[p] * 0.95f + haloMask[p] * 0.22f
                // At intensity 100, inside the text core centro is about 0.95 + 0.22 = 1.17, so
                // strength reaches 1.5 × 1.17 ≈ 1.75 times noise and shade and is capped at 0.95
                // alpha.
                val strength = (intensity * 1.5f * centro * noise * sh).coerceIn(0f, 0.95f)
                // Pixels below 0.004 strength would round to an alpha of about 1, so they stay
                // transparent.
                if (strength <= 0.004f) continue
                val c = blurPx[p]
                // Fond éclairci vers le blanc, légèrement rougi pour ♥ et ♦.
                var r = (c shr 16 and 0xFF) + (255 - (c shr 16 and 0xFF)) * 0.82f
                var g = (c shr 8 and 0xFF) + (255 - (c shr 8 and 0xFF)) * 0.82f
                var b = (c and 0xFF) + (255 - (c and 0xFF)) * 0.82f
                if (cardRed) { g *= 0.95f; b *= 0.95f }
                val a = (strength * 255).roundToInt()
                out[p] = (a shl 24) or (r.roundToInt().coerceIn(0, 255) shl 16) or
                        (g.roundToInt().coerceIn(0, 255) shl 8) or b.roundToInt().coerceIn(0, 255)
            }
            layer = Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888)
        }

        /** Masque (0..1) du texte, centré sur le verre et incliné comme lui. */
        private fun textMask(w: Int, h: Int, k: Float, cardPct: Float): FloatArray {
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8)
            val cv = Canvas(bmp)
            // wa bounds the text height from the vertical half-axis and the card size percentage,
            // and ha bounds its width from the horizontal one: with rx 60, ry 40, k 1 and 100%, wa
            // is 60 and ha is 90.
            val wa = lens.ry * 2f * k * cardPct * 0.75f
            val ha = lens.rx * 2f * k * 0.75f
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                textAlign = Paint.Align.CENTER
            }
            // Force la forme texte des symboles de couleur (sélecteur de variante U+FE0E).
            val t = text.replace(Regex("([♠♥♣♦])"), "$1\uFE0E")

            fun fit(target: Float): Rect {
                paint.textSize = target
                val r = Rect()
                paint.getTextBounds(t, 0, t.length, r)
                return r
            }

            // Taille réduite pour que le texte tienne dans le verre.
            val first = fit(wa)
            // s2 shrinks the text size until its height fits wa and its width fits ha, and never
            // enlarges it; max(1, …) keeps empty bounds from dividing by zero.
            val s2 = min(1f, min(wa / max(1, first.height()), ha / max(1, first.width())))
            val r = fit(wa * s2)
            // Légère déformation en trapèze du texte.
            val bx = r.width() / 2f + 2f; val by = r.height() / 2f + 2f
            val src = floatArrayOf(-bx, -by, bx, -by, bx, by, -bx, by)
            val dst = floatArrayOf(-bx, -by * 0.95f, bx, -by * 1.05f, bx, by * 1.05f, -bx, by * 0.95f)
            val m = Matrix(); m.setPolyToPoly(src, 0, dst, 0, 4)
            // Translate, rotate, then concat: the skew is applied in the lens-aligned frame,
            // centred on the lens in crop pixels.
            cv.translate((lens.cx - box.left) * k, (lens.cy - box.top) * k)
            cv.rotate(Math.toDegrees(lens.angle.toDouble()).toFloat())
            cv.concat(m)
            // Using minus exactCenterY as the baseline centres the glyph bounds vertically on the
            // origin.
            cv.drawText(t, 0f, -r.exactCenterY(), paint)
            // ALPHA_8 rows can be padded, so pixels are read with a rowBytes stride rather than w.
            val buf = ByteArray(bmp.rowBytes * h)
            bmp.copyPixelsToBuffer(ByteBuffer.wrap(buf))
            val mask = FloatArray(w * h)
            for (p in mask.indices) {
                val x = p % w; val y = p / w
                mask[p] = (buf[y * bmp.rowBytes + x].toInt() and 0xFF) / 255f
            }
            bmp.recycle()
            return mask
        }
    }

    /** Image fixe avec les reflets composés. */
    fun still(src: Bitmap, reflects: List<Reflect>, alpha: Float = 1f) =
        Layers.still(src, reflects.map { it.layer to it.box }, alpha)

    /**
     * Does nothing when there are no reflections; the fade time comes from a fresh Prefs,
     * converted from seconds to milliseconds.
     */
    fun scheduleGallery(
        ctx: Context, src: Bitmap, reflects: List<Reflect>,
        gallery: Vanish.Entry, delaySec: Int,
    ) {
        if (reflects.isEmpty()) return
        Layers.scheduleGallery(
            ctx, src, reflects.map { it.layer to it.box }, gallery, delaySec,
            "Lunettes", Prefs(ctx).glassesFadeSec * 1000L,
        )
    }

    /** Un reflet par verre du premier visage ; les textes vides sont ignorés. */
    fun prepare(src: Bitmap, faces: List<PupilFinder.FaceEyes>, card: Card, prefs: Prefs): List<Reflect> {
        val out = ArrayList<Reflect>()
        // Only the first face is used; if there are more lenses than texts, the extra lenses get
        // the card's short name.
        for (face in faces.take(1)) {
            val lenses = lenses(src, face)
            val texts = texts(card, prefs)
            for ((i, l) in lenses.withIndex()) {
                val t = if (i in texts.indices) texts[i] else card.shortName
                if (t.isNotBlank()) out.add(Reflect(src, l, t, card, prefs))
            }
        }
        return out
    }

    /** Verres du visage en coordonnées image. */
    fun lenses(bmp: Bitmap, face: PupilFinder.FaceEyes): List<Lens> {
        val eyes = face.eyes
        if (eyes.size < 2) {
            // With a single eye, one unfitted, unrotated lens is guessed: an iris radius of 10
            // gives a width of 52, so rx ≈ 41.6 and ry ≈ 29.9.
            val e = eyes.firstOrNull() ?: return emptyList()
            val sz = e.irisRadius * EYE_PER_IRIS
            return listOf(Lens(e.x, e.y, sz * 1.6f / 2f, sz * 1.15f / 2f, 0f))
        }
        val a = eyes[0]; val b = eyes[1]
        val eyeDist = hypot(b.x - a.x, b.y - a.y)
        // Largeur de chaque œil : écart entre ses coins s'il est plausible, sinon estimée depuis l'iris.
        val widths = eyes.mapIndexed { i, e ->
            val corners = face.corners?.getOrNull(i)
            val cw = corners?.let { hypot(it.second.x - it.first.x, it.second.y - it.first.y) }
                ?.takeIf { it > e.irisRadius * 2.5f }
            cw ?: (e.irisRadius * EYE_PER_IRIS)
        }
        val lw = widths.max()
        // Fenêtre large autour des deux yeux.
        val x0 = max(0, (min(a.x, b.x) - lw * 1.9f).toInt())
        val x1 = min(bmp.width, (max(a.x, b.x) + lw * 1.9f).toInt())
        val y0 = max(0, (min(a.y, b.y) - lw * 1.9f).toInt())
        val y1 = min(bmp.height, (max(a.y, b.y) + lw * 1.9f).toInt())
        if (x1 - x0 < 16 || y1 - y0 < 16) return emptyList()
        // Recherche sur une image réduite (écart entre les yeux ramené à 220 px au plus).
        val s = min(1f, 220f / eyeDist)
        val fw = max(8, ((x1 - x0) * s).roundToInt())
        val fh = max(8, ((y1 - y0) * s).roundToInt())
        val small = Bitmap.createBitmap(fw, fh, Bitmap.Config.ARGB_8888)
        Canvas(small).drawBitmap(
            bmp, Rect(x0, y0, x1, y1), Rect(0, 0, fw, fh),
            Paint(Paint.FILTER_BITMAP_FLAG),
        )
        val px = IntArray(fw * fh)
        small.getPixels(px, 0, fw, 0, 0, fw, fh)
        small.recycle()
        val luma = FloatArray(fw * fh) { i: Int -> lum(px[i]) }
        val t0 = System.currentTimeMillis()
        // Eye centres and widths are passed in the reduced window's coordinates, matching the luma
        // grid.
        val lens = LensFinder.find(
            luma, fw, fh, floatArrayOf((a.x - x0) * s, (b.x - x0) * s),
            floatArrayOf((a.y - y0) * s, (b.y - y0) * s),
            floatArrayOf(widths[0] * s, widths[1] * s),
        )
        val tag = (lens.map { if (it.fitted) "monture" else "estimés" })
        Log.i(
            TAG, "Lunettes : verres $tag ${LensFinder.lastInfo} yeux=${a.x.roundToInt()},${a.y.roundToInt()}" +
                    " ${b.x.roundToInt()},${b.y.roundToInt()} largeurs=${widths[0].roundToInt()}," +
                    "${widths[1].roundToInt()} (${System.currentTimeMillis() - t0} ms)",
        )
        // Each lens is mapped back by undoing the scale and adding the window origin; angle,
        // fitted and radial carry over unchanged.
        return lens.map { Lens(x0 + it.cx / s, y0 + it.cy / s, it.rx / s, it.ry / s, it.angle, it.fitted, it.radial) }
    }

    /** Flou boîte séparable (horizontal puis vertical) de rayon r, répété passes fois. */
    fun boxBlur(px: IntArray, w: Int, h: Int, r: Int, passes: Int): IntArray {
        // The input is copied so the caller's array is untouched. The horizontal pass reuses tmp,
        // and the vertical pass gets a new array because it reads from tmp.
        var cur = px.copyOf()
        val tmp = IntArray(w * h)
        repeat(passes) {
            cur = blurPass(cur, w, h, r, true, tmp)
            cur = blurPass(cur, w, h, r, false, IntArray(tmp.size))
        }
        return cur
    }

    /**
     * A sliding window sum: the sum for i is written, then the pixel at i - r leaves and the one
     * at i + r + 1 enters, giving the window for i + 1. Output alpha is forced opaque and the
     * averages are truncated.
     */
    private fun blurPass(src: IntArray, w: Int, h: Int, r: Int, horiz: Boolean, dst: IntArray): IntArray {
        val len = if (horiz) w else h
        val outer = if (horiz) h else w
        fun idx(o: Int, j: Int): Int {
            // Indices are clamped to the row or column, so edge pixels are repeated to fill the
            // window.
            val jj = j.coerceIn(0, len - 1)
            return if (horiz) o * w + jj else jj * w + o
        }
        for (o in 0 until outer) {
            var rr = 0; var gg = 0; var bb = 0
            for (j in -r..r) {
                val c = src[idx(o, j)]
                rr += (c shr 16) and 0xFF; gg += (c shr 8) and 0xFF; bb += c and 0xFF
            }
            val n = 2 * r + 1
            for (i in 0 until len) {
                dst[idx(o, i)] = (0xFF shl 24) or ((rr / n) shl 16) or ((gg / n) shl 8) or (bb / n)
                val out = src[idx(o, i - r)]; val inp = src[idx(o, i + r + 1)]
                rr += ((inp shr 16) and 0xFF) - ((out shr 16) and 0xFF)
                gg += ((inp shr 8) and 0xFF) - ((out shr 8) and 0xFF)
                bb += (inp and 0xFF) - (out and 0xFF)
            }
        }
        return dst
    }

    /** Flou boîte séparable d'un masque flottant ; aux bords, moyenne sur les seuls pixels présents. */
    fun boxBlurF(src: FloatArray, w: Int, h: Int, r: Int): FloatArray {
        val tmp = FloatArray(w * h)
        val out = FloatArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            var s = 0f; var n = 0
            // n counts only the pixels inside the image, e.g. with r 2 at x 0 the average covers 3
            // pixels instead of 5.
            for (j in -r..r) { val xx = x + j; if (xx in 0 until w) { s += src[y * w + xx]; n++ } }
            tmp[y * w + x] = s / n
        }
        for (y in 0 until h) for (x in 0 until w) {
            var s = 0f; var n = 0
            for (j in -r..r) { val yy = y + j; if (yy in 0 until h) { s += tmp[yy * w + x]; n++ } }
            out[y * w + x] = s / n
        }
        return out
    }

    /**
     * Weighted luma with weights 0.299, 0.587 and 0.114, from 0 to 255.
     */
    private fun lum(c: Int): Float =
        ((c shr 16 and 0xFF) * 299 + (c shr 8 and 0xFF) * 587 + (c and 0xFF) * 114) / 1000f

    private const val TAG = "IrisZoom"
}
