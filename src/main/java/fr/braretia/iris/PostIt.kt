package fr.braretia.iris

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Post-it posé sur une image :
 *  • placement fixe (coin ou centre) ou automatique, loin des visages ;
 *  • carton dessiné (ou image de modèle) et écriture à la main ;
 *  • incrustation avec perspective, ombre, teinte du lieu et grain.
 */
object PostIt {

    /** Couleur du carton (teinte). */
    val COLORS = intArrayOf(
        Color.rgb(255, 236, 110), // jaune
        Color.rgb(255, 160, 200), // rose
        Color.rgb(140, 205, 255), // bleu
        Color.rgb(175, 235, 140), // vert
    )
    /**
     * Same order as COLORS.
     */
    val COLOR_NAMES = listOf("Jaune", "Rose", "Bleu", "Vert")

    /** Couleur d'écriture. */
    val INKS = intArrayOf(Color.rgb(24, 26, 32), Color.rgb(22, 48, 140), Color.rgb(170, 22, 28))
    /**
     * Same order as INKS.
     */
    val INK_NAMES = listOf("Noir", "Bleu", "Rouge")

    /** Centre du post-it dans l'image (pixels) et taille de son côté. */
    class Placed(val cx: Float, val cy: Float, val size: Float)

    /** Texte d'un post-it selon la carte et les réglages. */
    fun textFor(card: Card, prefs: Prefs): String = when {
        // Throws if isWord is true while word is null.
        card.isWord -> card.word!!
        prefs.postitWords -> card.words
        else -> card.shortName
    }

    /**
     * Zones du portrait qu'il ne faut pas recouvrir : visage (autour des yeux)
     * puis torse dessous, deux rectangles par visage dont au moins deux yeux
     * sont connus.
     */
    fun faceBoxes(faces: List<PupilFinder.FaceEyes>): List<RectF> =
        faces.flatMap { e ->
            if (e.eyes.size < 2) return@flatMap emptyList()
            val a = e.eyes[0]; val b = e.eyes[1]
            // Only the first two eyes count. The 10 px floor keeps boxes usable when eyes are
            // nearly coincident. Example: eyes at (100,200) and (140,200) give d = 40 and a face
            // box of 48..192 × 120..344.
            val d = maxOf(10f, hypot(a.x - b.x, a.y - b.y))
            val ex = (a.x + b.x) / 2f; val ey = (a.y + b.y) / 2f
            // Order matters: the face box comes first and the torso box second, so faces land on
            // even indices and torsos on odd ones, and place() weighs them by that parity.
            listOf(
                // visage : large + haut + bas autour des yeux
                RectF(ex - 1.8f * d, ey - 2f * d, ex + 1.8f * d, ey + 3.6f * d),
                // torse / cou
                RectF(ex - 3.2f * d, ey + 3f * d, ex + 3.2f * d, 1e6f),
            )
        }

    /**
     * Position du post-it : coin ou centre choisi dans les réglages, sinon
     * automatique = la zone la plus calme de l'image, en évitant [avoid].
     */
    fun place(src: Bitmap, prefs: Prefs, avoid: List<RectF>): Placed {
        val w = src.width; val h = src.height
        // taille du post-it, bornée à 45 % du plus petit côté de l'image
        val size = minOf((prefs.postitSize * w) / 100f, 0.45f * minOf(w, h))
        // Fixed spots keep the centre 0.75 × size from the borders, a quarter side more than half
        // the note.
        val half = size * 0.75f
        val x: Float; val y: Float
        // Values 1–5 are the corners and the centre. Any other value means automatic.
        when (prefs.postitWhere) {
            1 -> { x = half; y = half }
            2 -> { x = w - half; y = half }
            3 -> { x = w / 2f; y = h / 2f }
            4 -> { x = half; y = h - half }
            5 -> { x = w - half; y = h - half }
            else -> {
                // Automatique : on parcourt une version réduite de l'image et on
                // garde la fenêtre la plus unie, ni trop sombre ni trop claire.
                val sc = minOf(1f, 160f / maxOf(w, h))
                val sx = max(8, (w * sc).roundToInt()); val sy = max(8, (h * sc).roundToInt())
                val sb = Bitmap.createScaledBitmap(src, sx, sy, true)
                val px = IntArray(sx * sy).also { sb.getPixels(it, 0, sx, 0, 0, sx, sy) }
                val lums = FloatArray(px.size) { lum(px[it]) }
                val side = max(3, (size * sc).roundToInt())   // fenêtre d'analyse
                val r = side / 2
                // Default when no window fits: horizontal middle, 30 % down.
                var bestX = w / 2f; var bestY = h * 0.3f; var bestS = Float.MAX_VALUE
                val stride = max(1, side / 4)
                // Bounds keep yy-r ≥ 1 and yy+r+1 < sy, so the +1 neighbours read for edges stay
                // inside the array. If the window is too large for the reduced image, no position
                // is tried and the default below is returned.
                var yy = r + 1
                while (yy < sy - r - 1) { var xx = r + 1
                    while (xx < sx - r - 1) {
                        val cx = xx / sc; val cy = yy / sc
                        var mean = 0f; var m2 = 0f; var edge = 0f; var n = 0
                        for (dy in -r..r) for (dx in -r..r) {
                            val l = lums[(yy + dy) * sx + xx + dx]
                            mean += l; m2 += l * l; n++
                            edge += abs(l - lums[(yy + dy) * sx + xx + dx + 1]) +
                                    abs(l - lums[(yy + dy + 1) * sx + xx + dx])
                        }
                        mean /= n
                        // on fuit les zones très sombres et les blancs purs
                        val std = sqrt(max(0f, m2 / n - mean * mean))
                        // Lower is calmer: spread plus mean neighbour difference.
                        var score = std + 1.5f * edge / n
                        if (mean < 45f) score += (45f - mean) * 0.8f
                        if (mean > 240f) score += (mean - 240f) * 2f
                        // préférence pour le milieu horizontal et le tiers supérieur
                        score += abs(cx / w - 0.5f) * 6f + abs(cy / h - 0.3f) * 30f
                        // zones à éviter : pénalité proportionnelle au recouvrement,
                        // forte pour les visages (index pairs), plus faible pour le torse
                        val reach = 0.6f * size
                        val cand = RectF(cx - reach, cy - reach, cx + reach, cy + reach)
                        // Even indices (faces) cost up to 2000 at full overlap and odd ones
                        // (torsos) 150, so the note can sit on a torso before it touches a face.
                        for ((i, box) in avoid.withIndex()) {
                            val inter = RectF()
                            if (inter.setIntersect(box, cand)) {
                                score += (inter.width() * inter.height() /
                                        (cand.width() * cand.height())) * (if (i % 2 == 0) 2000f else 150f)
                            }
                        }
                        if (score < bestS) { bestS = score; bestX = cx; bestY = cy }
                        xx += stride }
                    yy += stride }
                // createScaledBitmap hands back src itself when the size is unchanged, so only a
                // separate copy is recycled.
                if (sb != src) sb.recycle()
                return Placed(bestX, bestY, size)
            }
        }
        return Placed(x, y, size)
    }

    private fun lum(c: Int) = 0.3f * Color.red(c) + 0.59f * Color.green(c) + 0.11f * Color.blue(c)

    /** Post-it prêt à incruster : image (perspective, ombre, teinte, grain) et rectangle où la poser dans [src]. */
    fun make(src: Bitmap, text: String, prefs: Prefs, avoid: List<RectF>,
             at: Placed? = null, seed: Int = text.hashCode()): Pair<Bitmap, RectF> {
        val placed = at ?: place(src, prefs, avoid)
        val rnd = Random(seed)
        val size = maxOf(24, placed.size.roundToInt())
        val style = style(prefs)
        // drawNote takes its curl value from rnd before the tilt is drawn, so any change in how
        // many values it draws shifts the tilt and skew for the same seed.
        val note = drawNote(size, style, text, rnd)

        // échantillonne les couleurs autour de l'empreinte → ombre + teinte
        val pad = (size * 0.7f).roundToInt()
        // Clamps keep at least one column and row even when the centre lies on or past an edge, so
        // n ≥ 1 and the division below is always defined.
        val x0 = (placed.cx - pad).roundToInt().coerceIn(0, src.width - 1)
        val x1 = (placed.cx + pad).roundToInt().coerceIn(x0 + 1, src.width)
        val y0 = (placed.cy - pad).roundToInt().coerceIn(0, src.height - 1)
        val y1 = (placed.cy + pad).roundToInt().coerceIn(y0 + 1, src.height)
        val step = maxOf(1, (x1 - x0) / 40)
        var sr = 0f; var sg = 0f; var sb = 0f; var n = 0
        var contrast = 0f; var cn = 0
        var y = y0
        while (y < y1) {
            var x = x0
            while (x < x1) {
                val c = src.getPixel(x, y)
                sr += Color.red(c); sg += Color.green(c); sb += Color.blue(c); n++
                if (x + 1 < src.width) {
                    val c2 = src.getPixel(x + 1, y)
                    contrast += abs(lum(c) - lum(c2)); cn++
                }
                x += step
            }
            y += step
        }
        sr /= n; sg /= n; sb /= n
        // The floor of 1 keeps c / l in tint() finite on black backgrounds.
        val l = (0.3f * sr + 0.59f * sg + 0.11f * sb).coerceAtLeast(1f)

        // Example: l = 0 gives 0.7, l = 128 gives about 0.93, and l = 255 gives 1.15, capped to
        // 1.05.
        val contact = (0.7f + 0.45f * (l / 255f)).coerceIn(0.6f, 1.05f)   // fond sombre → post-it assombri
        val tr = tint(l, sr); val tg = tint(l, sg); val tb = tint(l, sb)
        // Mean neighbour difference × 0.6, held to 1.5–10.
        val grain = (contrast / maxOf(1, cn) * 0.6f).coerceIn(1.5f, 10f)

        // perspective douce : post-it légèrement incliné, bord haut un peu rétréci
        val tilt = Math.toRadians(((rnd.nextFloat() * 2 - 1) * 7.0)).toFloat()
        // The top edge is narrowed by 3–7 %.
        val tx = rnd.nextFloat() * 0.04f + 0.03f
        val h = size.toFloat()
        // Corners go top-left, top-right, bottom-right, bottom-left around the centre. This order
        // must match the source square passed to setPolyToPoly.
        val local = floatArrayOf(
            -h / 2 * (1f - tx), -h / 2,
            h / 2 * (1f - tx), -h / 2,
            h / 2, h / 2,
            -h / 2, h / 2,
        )
        val out = FloatArray(8)
        for (i in 0 until 4) {
            val lx = local[i * 2]; val ly = local[i * 2 + 1]
            out[i * 2] = placed.cx + cos(tilt) * lx - sin(tilt) * ly
            out[i * 2 + 1] = placed.cy + lx * sin(tilt) + ly * cos(tilt)
        }
        // boîte englobante, élargie du décalage de l'ombre et d'une marge de 8 %
        val lift = 0.035f * size
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        for (i in 0 until 4) {
            minX = minOf(minX, out[i * 2]); maxX = maxOf(maxX, out[i * 2] + lift)
            minY = minOf(minY, out[i * 2 + 1]); maxY = maxOf(maxY, out[i * 2 + 1] + lift * 1.4f)
        }
        // The 8 % margin leaves room for the shadow blur.
        val dst = RectF(minX - 0.08f * size, minY - 0.08f * size, maxX + 0.08f * size, maxY + 0.08f * size)
        val ow = dst.width().roundToInt().coerceAtLeast(4)
        val oh = dst.height().roundToInt().coerceAtLeast(4)
        val out2 = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888)
        val dstC = Canvas(out2)

        // recadre la boîte d'origine pour le repère local
        val rel = FloatArray(8) { out[it] - if (it % 2 == 0) dst.left else dst.top }
        val m = Matrix()
        m.setPolyToPoly(floatArrayOf(0f, 0f, h, 0f, h, h, 0f, h), 0, rel, 0, 4)

        // ombre : masque alpha du post-it, même perspective, décalé bas-droite, flou
        val shadow = Bitmap.createBitmap(size, size, Bitmap.Config.ALPHA_8)
        // Only the alpha is kept, so the shadow follows the curled corner too.
        Canvas(shadow).drawBitmap(note.extractAlpha(), 0f, 0f, null)
        dstC.save()
        // Translating before concat puts the shadow offset in output pixels, not in the note's
        // rotated space.
        dstC.translate(lift * 0.6f, lift * 1.2f)
        dstC.concat(m)
        val sp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // Shadow alpha runs from 38 on dark backgrounds up to 95.
        sp.color = Color.argb((95 * (l / 255f).coerceIn(0.4f, 1f)).roundToInt(), 0, 0, 0)
        sp.maskFilter = BlurMaskFilter(maxOf(1.5f, lift), BlurMaskFilter.Blur.NORMAL)
        dstC.drawBitmap(shadow, 0f, 0f, sp)
        dstC.restore()
        shadow.recycle()

        // post-it : perspective + teinte dominante de l'endroit où il se pose
        val cm = ColorMatrix(floatArrayOf(
            tr * contact, 0f, 0f, 0f, 0f,
            0f, tg * contact, 0f, 0f, 0f,
            0f, 0f, tb * contact, 0f, 0f,
            0f, 0f, 0f, 1f, 0f,
        ))
        dstC.save()
        dstC.concat(m)
        val np = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        np.colorFilter = ColorMatrixColorFilter(cm)
        dstC.drawBitmap(note, 0f, 0f, np)
        dstC.restore()
        note.recycle()

        // grain sur les pixels opaques du post-it
        val px = IntArray(ow * oh)
        out2.getPixels(px, 0, ow, 0, 0, ow, oh)
        // This is a separate stream from the same seed, so the grain stays repeatable whatever rnd
        // has consumed.
        val gr = Random(seed * 31 + 7)
        for (i in px.indices) {
            val a = px[i] ushr 24
            // Only near-opaque pixels get grain. The shadow never exceeds alpha 95, and soft edges
            // stay smooth.
            if (a < 200) continue
            // The sum of three uniforms minus 1.5 lies in [-1.5, 1.5] and peaks at 0. With grain =
            // 4 the offset is at most ±12 per channel, and the same value goes to R, G and B.
            val nz = ((gr.nextFloat() + gr.nextFloat() + gr.nextFloat() - 1.5f) * 2f * grain).roundToInt()
            px[i] = (a shl 24) or
                    ((Color.red(px[i]) + nz).coerceIn(0, 255) shl 16) or
                    ((Color.green(px[i]) + nz).coerceIn(0, 255) shl 8) or
                    (Color.blue(px[i]) + nz).coerceIn(0, 255)
        }
        out2.setPixels(px, 0, ow, 0, 0, ow, oh)
        // dst is in src pixel coordinates, and the bitmap is drawn stretched into it.
        return out2 to dst
    }

    /** Facteur de teinte d'un canal par rapport à la luminance, limité à ±6 %. */
    private fun tint(l: Float, c: Float): Float =
        (1f + 0.25f * (c / l - 1f)).coerceIn(0.94f, 1.06f)

    /** Style d'un post-it rendu, dérivé des réglages et d'une éventuelle image de post-it. */
    class Style(val color: Int, val hand: Int, val ink: Int, val marker: Boolean, val natural: Boolean, val upper: Boolean = false, val model: Bitmap? = null)

    /**
     * postitColor must be 0..3, because COLORS is indexed without clamping.
     */
    fun style(prefs: Prefs) = Style(
        COLORS[prefs.postitColor], prefs.postitHand, prefs.postitInk,
        prefs.postitMarker, prefs.postitNatural, prefs.postitUpper, PostItModels.load(prefs.postitModel))

    /** Aperçu de la même écriture que le post-it (réglages d'apparence). */
    fun handPreview(hand: Int, text: String, prefs: Prefs, w: Int, h: Int): Bitmap {
        val st = style(prefs)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val model = st.model
        if (model != null) {
            // image de modèle : on prend la bande du milieu
            c.drawBitmap(model, Rect(0, model.height / 3, model.width, model.height * 2 / 3),
                RectF(0f, 0f, w.toFloat(), h.toFloat()), Paint(Paint.FILTER_BITMAP_FLAG))
        } else c.drawColor(st.color) // même teinte que le post-it
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Fonts.hand(hand)
            color = INKS[st.ink]; alpha = 235
            if (st.marker) style = Paint.Style.FILL_AND_STROKE
        }
        val shown = if (st.upper) text.uppercase() else text
        val show = glyphs(shown)
        p.textSize = h * 0.62f * Fonts.HANDS[hand].scale.coerceAtMost(1.1f)
        // Shrinks by 6 % per pass until the width fits in 92 %, with a 4 px floor.
        while (p.measureText(show) > w * 0.92f && p.textSize > 4f) p.textSize *= 0.94f
        if (st.marker) p.strokeWidth = p.textSize * 0.045f
        // A fixed seed per hand gives the same jitter on every call.
        Fonts.drawHand(c, listOf(show), w / 2f, h / 2f, p, Random(hand + 3), st.natural)
        return bmp
    }

    /** Feuille de post-it (teinte) — ou entièrement l'image si post-it personnalisé. */
    fun drawNote(size: Int, st: Style, text: String, rnd: Random = Random(1)): Bitmap {
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val model = st.model
        // A model image replaces the shape, the gradients and the text (see the writeOn call
        // below).
        if (model != null) { // les réglages sont dépassés : c'est l'image qui fait foi
            c.drawBitmap(model, null, RectF(0f, 0f, size.toFloat(), size.toFloat()),
                Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        } else {
            val note = st.color
        val s = size.toFloat()
        // Curl is 10–15 % of the side.
        val curl = s * (0.1f + rnd.nextFloat() * 0.05f)
        val shape = Path().apply {
            moveTo(0f, 0f); lineTo(s, 0f)
            lineTo(s, s - curl)
            quadTo(s - curl * 0.25f, s - curl * 0.25f, s - curl, s)
            lineTo(0f, s); close()
        }
        val tip = s - curl * 0.25f
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(0f, 0f, 0f, s, intArrayOf(
                blend(note, Color.BLACK, 0.10f), note, blend(note, Color.WHITE, 0.10f)),
                floatArrayOf(0f, 0.25f, 1f), Shader.TileMode.CLAMP)
        }
        c.drawPath(shape, fill)

        c.save()
        c.clipPath(shape)
        // Darker strip over the top 16 %, clipped to the sheet.
        val pg = Paint(); pg.color = Color.argb(22, 0, 0, 0); c.drawRect(0f, 0f, s, s * 0.16f, pg)
        val cp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(s, s, 2.2f * curl, Color.argb(55, 0, 0, 0),
                Color.argb(0, 0, 0, 0), Shader.TileMode.CLAMP)
        }
        c.drawCircle(s, s, 2.2f * curl, cp)
        c.restore()

        // Turned-up corner, drawn over the cut made by shape.
        val flap = Path().apply {
            moveTo(s, s - curl)
            quadTo(s - 0.55f * curl, s - 0.75f * curl, s - 0.95f * curl, s - 0.95f * curl)
            quadTo(s - 0.75f * curl, s - 0.55f * curl, s - curl, s)
            quadTo(tip, tip, s, s - curl)
            close()
        }
        val flapPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(s - curl, s - curl, s, s,
                blend(note, Color.WHITE, 0.35f), blend(note, Color.BLACK, 0.05f), Shader.TileMode.CLAMP)
        }
        c.drawPath(flap, flapPaint)
        }

        if (model == null) writeOn(c, size, st, text, rnd)

        return bmp
    }

    /** Écriture à la main sur une surface carrée, au centre. */
    fun writeOn(c: Canvas, size: Int, st: Style, text: String, rnd: Random) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = Fonts.hand(st.hand); color = INKS[st.ink.coerceIn(0, INKS.size - 1)]
            alpha = 232
        }
        val s = size.toFloat()
        val raw0 = if (st.upper) text.uppercase() else text
        // layout sets p.textSize for the lines chosen in an 80 % × 66 % box.
        val (raw, _) = layout(raw0, p, s * 0.8f, s * 0.66f)
        val lines = raw.map { glyphs(it) }
        // A font scale up to 1.1 can push past the width, hence the shrink loop to 84 %.
        p.textSize = p.textSize * (Fonts.HANDS[st.hand.coerceIn(0, Fonts.HANDS.size - 1)]).scale.coerceAtMost(1.1f)
        fun fits() = lines.maxOf { p.measureText(it) } <= s * 0.84f
        while (!fits() && p.textSize > 4f) p.textSize *= 0.95f
        if (st.marker) {
            // encre marqueur : léger contour + glyphe plein
            p.style = Paint.Style.FILL_AND_STROKE
            p.strokeWidth = p.textSize * 0.045f
            p.strokeJoin = Paint.Join.ROUND; p.strokeCap = Paint.Cap.ROUND
            p.maskFilter = BlurMaskFilter(maxOf(0.6f, p.textSize * 0.02f), BlurMaskFilter.Blur.NORMAL)
        } else p.maskFilter = BlurMaskFilter(maxOf(0.35f, p.textSize * 0.008f), BlurMaskFilter.Blur.NORMAL)
        c.save()
        // Rotation of at most ±3° about the centre.
        c.rotate((rnd.nextFloat() * 2 - 1) * 3f, s / 2, s / 2)
        // Horizontal jitter of at most ±1 % of the side.
        Fonts.drawHand(c, lines, s / 2 + (rnd.nextFloat() - 0.5f) * s * 0.02f, s * 0.54f,
            p, rnd, st.natural)
        c.restore()
    }

    /**
     * Fait suivre chaque symbole de couleur de carte (♠♥♣♦) du sélecteur de
     * variante U+FE0E, pour qu'il soit rendu en glyphe texte et non en émoji couleur.
     */
    private fun glyphs(s: String): String {
        val textSelector = "\uFE0E"
        return s.replace("([\u2660\u2665\u2663\u2666])".toRegex(), "$1$textSelector")
    }

    /**
     * Découpage en lignes donnant la plus grande taille d'écriture tenant dans
     * [w]×[h] : une ligne, deux lignes (toutes les coupures entre mots) ou trois
     * lignes (premier mot / milieu / dernier mot). Un mot unique d'au moins
     * 9 caractères peut aussi être coupé en deux avec un trait d'union.
     */
    private fun layout(t: String, p: Paint, w: Float, h: Float): Pair<List<String>, Float> {
        val words = t.trim().split("\\s+".toRegex())
        val splits = ArrayList<List<String>>()
        splits.add(listOf(t.trim()))
        if (words.size >= 2) for (i in 1 until words.size)   // toutes les coupures en deux lignes
            splits.add(listOf(words.take(i).joinToString(" "), words.drop(i).joinToString(" ")))
        if (words.size >= 3) splits.add(listOf(words[0],
            words.subList(1, words.size - 1).joinToString(" "), words.last()))
        if (words.size == 1 && t.length >= 9) {              // mot unique long → deux lignes
            val (a, b) = Card.halves(t); splits.add(listOf("$a-", b))
        }
        var best = splits[0]; var bestSize = 0f
        for (lines in splits) {
            // recherche dichotomique de la plus grande taille qui tient
            var lo = 4f; var hi = h; repeat(18) {
                val mid = (lo + hi) / 2
                p.textSize = mid
                val fits = lines.maxOf { p.measureText(glyphs(it)) } <= w &&
                    p.fontSpacing * 0.95f * lines.size <= h
                if (fits) lo = mid else hi = mid
            }
            // …et il faut un gain notable (≥8 %) pour passer en multi-ligne : sinon
            // une ligne à la même taille, lue d'un trait, l'emporte.
            if (lo > bestSize * 1.08f) { bestSize = lo; best = lines }
        }
        // The final size is capped at 42 % of the height, and the returned height uses that capped
        // size.
        p.textSize = min(bestSize, h * 0.42f)
        return best to p.fontSpacing * 0.95f * best.size
    }

    private fun blend(a: Int, b: Int, t: Float) = Color.rgb(
        (Color.red(a) * (1 - t) + Color.red(b) * t).roundToInt(),
        (Color.green(a) * (1 - t) + Color.green(b) * t).roundToInt(),
        (Color.blue(a) * (1 - t) + Color.blue(b) * t).roundToInt(),
    )

    /** Aperçu : un post-it posé sur un fond gris dégradé. */
    fun preview(text: String, prefs: Prefs, w: Int, h: Int): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val g = Paint()
        g.shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(),
            Color.rgb(214, 208, 196), Color.rgb(170, 164, 152), Shader.TileMode.CLAMP)
        c.drawPaint(g)
        val r = h * 0.78f
        // A fixed seed keeps the preview identical each time. Placed skips place(), so the 45 %
        // cap does not apply.
        val (img, dst) = make(bmp, text, prefs, emptyList(), Placed(w / 2f, h / 2f, r), seed = 5)
        c.drawBitmap(img, null, dst, Paint(Paint.FILTER_BITMAP_FLAG))
        return bmp
    }

    private fun bounds(p: Paint, s: String): Rect {
        val rect = Rect()
        p.getTextBounds(s, 0, s.length, rect)
        return rect
    }

}
