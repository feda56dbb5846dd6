package fr.braretia.iris

import android.graphics.Bitmap
import android.graphics.BitmapShader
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
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

/**
 * Mode livre — genere une photo haute def 3264x2448 (4:3) d'un livre ouvert. Chaque page
 * est rendue a part (papier, texte manuscrit, mot cible souligne), puis le livre ouvert est
 * pose dans une scene complete : table en bois, mug de cafe, ombres portees, tranche,
 * pages courbees. Puis eclairage, vignette, flou, grain et downscale => le rendu a la
 * qualite d'une photo de telephone.
 */
object BookPhoto {

    const val W = 3264
    const val H = 2448

    // taille d'une feuille de page technique
    private const val PW = 1100
    private const val PH = 1560

    /** (feuille de page, position du mot cible dans le systeme de la page). */
    private fun page(
        text: String, target: String, font: Int, inkI: Int, highlight: Boolean,
        num: Int, rnd: Random
    ): Pair<Bitmap, RectF?> {
        val out = Bitmap.createBitmap(PW, PH, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)

        // papier creme cassé + fibres
        c.drawColor(Color.rgb(246, 240, 226))
        val fib = Paint().apply { strokeWidth = 1f }
        for (i in 0 until 2600) {
            val x = rnd.nextFloat() * PW
            val y = rnd.nextFloat() * PH
            fib.color = Color.argb(6 + rnd.nextInt(10), 110, 90, 60)
            c.drawLine(
                x, y, x + (rnd.nextFloat() - 0.5f) * 10f,
                y + (rnd.nextFloat() - 0.5f) * 10f, fib
            )
        }

        // ecriture manuscrite, taille calibree sur le scale de la police
        val tx = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = Fonts.book(font)
            color = Color.rgb(38, 33, 30)
            textSize = 39f * Fonts.BOOK[font.coerceIn(0, Fonts.BOOK.size - 1)].scale
        }
        val margin = 120f
        val maxw = PW - 2 * margin
        // nombre de lignes qui tiennent sur la page
        val maxLines = ((PH - 175f - 150f) / 47f).toInt()
        val wrapped = BookSheet.layout(text, target, maxw) { tx.measureText(it) }
            .filter { it.line < maxLines }
        // With no laid-out words this is 0, and no line gets justified.
        val lastLine = wrapped.maxOfOrNull { it.line } ?: 0
        val lines = wrapped.groupBy { it.line }
        val lh = 47f
        var target_loc: RectF? = null
        for ((ln, seg) in lines) {
            val y = 175f + ln * lh
            val right = seg.last().x + seg.last().w
            // Justification spreads the leftover width over the word gaps. It applies only to
            // non-final lines with more than 3 words that already fill over 80% of maxw (688 of
            // 860 px). For example, right=800 with 5 words gives (860−800)/4 = 15 px per gap.
            val extra = if (ln < lastLine && seg.size > 3
                && right > maxw * 0.80f) (maxw - right) / (seg.size - 1) else 0f
            seg.forEachIndexed { wi, w ->
                val x = w.x + margin + wi * extra
                if (w.target) {
                    val r = RectF(x, y - tx.textSize * 0.72f, x + w.w, y + tx.textSize * 0.22f)
                    // Every target occurrence is marked, but only the first one's rectangle is
                    // returned.
                    if (target_loc == null) target_loc = r
                    if (highlight) {
                        // surligneur jaune translucide
                        val band = Paint().apply {
                            color = Color.argb(190, 255, 236, 40)
                            // DARKEN keeps the band from lightening the paper. The text is drawn
                            // after it, so the ink stays on top.
                            xfermode = PorterDuffXfermode(PorterDuff.Mode.DARKEN)
                        }
                        c.drawRect(r.left - 4f, r.top, r.right + 4f, r.bottom, band)
                    }
                    // souligne manuscrit au stylo, leger tremble
                    val path = android.graphics.Path().apply {
                        moveTo(r.left - 3f, r.bottom + 1f + rnd.nextFloat() * 2f)
                        cubicTo(
                            r.left + w.w * 0.3f, r.bottom + rnd.nextFloat() * 5f,
                            r.left + w.w * 0.7f, r.bottom - 1f + rnd.nextFloat() * 5f,
                            r.right + 4f, r.bottom + rnd.nextFloat() * 3f
                        )
                    }
                    val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        style = Paint.Style.STROKE
                        strokeWidth = 3.4f
                        strokeCap = Paint.Cap.ROUND
                        color = PostIt.INKS[inkI.coerceIn(0, 2)]
                        alpha = 215
                    }
                    c.drawPath(path, ink)
                }
                c.drawText(w.text, x, y, tx)
            }
        }
        // numero de page discret en bas
        tx.textSize = 30f
        tx.textAlign = Paint.Align.CENTER
        c.drawText(num.toString(), PW / 2f, PH - 70f, tx)
        return out to target_loc
    }

    /** Photo complete du livre ouvert, 4:3. */
    fun render(
        text: String, filler: String, word: String,
        font: Int, inkI: Int, highlight: Boolean
    ): Bitmap {
        // Seeding with the word's hash makes the same word always give the same fibres, underline
        // wobble and grain. The two page() calls and the grain loop share this generator, so
        // reordering them changes every later draw.
        val rnd = Random(word.hashCode())
        val out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)

        // ---- la table en bois ----
        val wood = BookSheet.wood(W, H, 1.35f, 9)
        c.drawBitmap(wood, 0f, 0f, null)
        wood.recycle()

        // ---- mug de cafe, haut droite ----
        mug(c)

        // ---- page ouverte : homographie (technique -> photo) ----
        val hm = floatArrayOf(
            760f, 640f,      // coin haut-gauche
            2530f, 560f,     // coin haut-droit
            2790f, 1905f,    // coin bas-droit
            520f, 2010f      // coin bas-gauche
        )
        // deux pages cote a cote (2 x PW) -> photo
        val matrix = Matrix()
        // The source rectangle is the two pages side by side, 2200 = 2 × PW by 1560 = PH. These
        // literals must follow PW and PH.
        matrix.setPolyToPoly(
            floatArrayOf(0f, 0f, 2200f, 0f, 2200f, 1560f, 0f, 1560f), 0, hm, 0, 4
        )
        // contour de la couverture, un peu plus grand que les pages
        val cover = floatArrayOf(-26f, -18f, 2226f, -18f, 2226f, 1590f, -26f, 1590f)
        matrix.mapPoints(cover)

        // grande ombre portee du livre
        val sh = renderPoly(cover, 46f, 62f)
        val shadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(150, 14, 6, 0)
            maskFilter = BlurMaskFilter(52f, BlurMaskFilter.Blur.NORMAL)
        }
        c.drawPath(sh, shadow)
        val shadow2 = renderPoly(cover, 8f, 26f)
        val shadow2p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(170, 10, 4, 0)
            maskFilter = BlurMaskFilter(14f, BlurMaskFilter.Blur.NORMAL)
        }
        c.drawPath(shadow2, shadow2p)

        // tranche du livre (epaisseur de la couverture, sous les pages)
        val edge = renderPoly(cover, 0f, 14f)
        val ep = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(92, 28, 26) }
        c.drawPath(edge, ep)
        // tranche de papier (pile des pages), legerement decalee
        for (k in 12 downTo 1) {
            val t = renderPoly(hm, 0f, k.toFloat())
            val pp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (k % 2 == 0) Color.rgb(206, 194, 168) else Color.rgb(228, 217, 194)
            }
            c.drawPath(t, pp)
        }

        // pages texturees via mesh (courbure dans le systeme technique, puis photo)
        val (fillPage, _) = page(filler, "", font, inkI, false, 46, rnd)
        val (textPage, _) = page(text, word, font, inkI, highlight, 47, rnd)
        drawPageMesh(c, fillPage, matrix, leftPage = true)
        fillPage.recycle()
        drawPageMesh(c, textPage, matrix, leftPage = false)
        textPage.recycle()

        // ---- eclairage : lumiere chaude d'angle + vignette ----
        val warm = Paint().apply {
            shader = RadialGradient(
                W * 0.08f, H * 0.10f, W * 0.95f,
                Color.argb(88, 255, 196, 110), Color.argb(0, 255, 196, 110), Shader.TileMode.CLAMP
            )
        }
        c.drawPaint(warm)
        val cool = Paint().apply {
            shader = LinearGradient(
                0f, 0f, W.toFloat(), H.toFloat(),
                Color.argb(0, 60, 20, 0), Color.argb(70, 50, 18, 0), Shader.TileMode.CLAMP
            )
        }
        c.drawPaint(cool)
        val vig = Paint().apply {
            shader = RadialGradient(
                W / 2f, H * 0.52f, W * 0.72f,
                intArrayOf(0, 0, Color.argb(140, 18, 8, 0)),
                floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP
            )
        }
        c.drawPaint(vig)

        // ---- photo de telephone : downscale + flou des bords + grain ----
        val small = Bitmap.createScaledBitmap(out, 544, 408, true)
        val phone = Bitmap.createScaledBitmap(small, 233, 174, true)
        val dst = android.graphics.RectF(0f, 0f, W.toFloat(), H.toFloat())
        // The separate layer lets DST_IN cut alpha only from the blurred copy. The sharp image
        // underneath shows through where the gradient is clear (30%–84% of the height).
        val sc = c.saveLayer(0f, 0f, W.toFloat(), H.toFloat(), null)
        c.drawBitmap(phone, null, dst, Paint(Paint.FILTER_BITMAP_FLAG))
        // dégradé : haut et bas un peu flous, comme une vraie photo
        val crush = Paint().apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            shader = LinearGradient(
                0f, 0f, 0f, H.toFloat(),
                intArrayOf(0xFFFFFFFF.toInt(), Color.argb(210, 0, 0, 0), 0, 0, Color.argb(170, 0, 0, 0)),
                floatArrayOf(0f, 0.14f, 0.30f, 0.84f, 1f), Shader.TileMode.CLAMP
            )
        }
        c.drawPaint(crush)
        c.restoreToCount(sc)
        phone.recycle()

        // grain de capteur
        val grain = IntArray(256 * 256)
        for (i in grain.indices) {
            val v = rnd.nextInt(256)
            grain[i] = Color.argb(14, v, v, v)
        }
        val gBmp = Bitmap.createBitmap(grain, 256, 256, Bitmap.Config.ARGB_8888)
        val gPaint = Paint().apply {
            shader = BitmapShader(gBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }
        c.drawPaint(gPaint)
        return out
    }

    // ---- geometrie ----

    /** Quadrilatere des 4 coins (x, y) donnes, decale de (ox, oy). */
    private fun renderPoly(q: FloatArray, ox: Float, oy: Float): Path =
        Path().apply {
            moveTo(q[0] + ox, q[1] + oy)
            lineTo(q[2] + ox, q[3] + oy)
            lineTo(q[4] + ox, q[5] + oy)
            lineTo(q[6] + ox, q[7] + oy)
            close()
        }

    /** Mug de cafe vu du dessus, en haut a droite (grande ellipse). */
    private fun mug(c: Canvas) {
        val cx = 2760f; val cy = 330f
        // Scaling the vertical radius by fy flattens each disc for the camera angle. Later ovals
        // paint over earlier ones.
        fun oval(r: Float, fy: Float, color: Int, blur: Float, dx: Float = 0f, dy: Float = 0f) {
            val rf = RectF(cx - r + dx, cy - r * fy + dy, cx + r + dx, cy + r * fy + dy)
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.color = color
                maskFilter = BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
            }
            c.drawOval(rf, p)
        }
        // ombre portee douce
        oval(300f, 0.75f, Color.argb(130, 20, 8, 0), 60f, 60f, 60f)
        // disque exterieur clair
        oval(290f, 0.70f, Color.rgb(226, 216, 200), 14f)
        // ceramique blanche du rebord
        oval(205f, 0.72f, Color.rgb(240, 234, 222), 12f, 0f, -16f)
        // interieur du mug
        oval(178f, 0.68f, Color.rgb(64, 36, 20), 12f, 0f, -18f)
        // reflet chaud en haut a gauche
        oval(60f, 0.40f, Color.argb(120, 190, 130, 80), 24f, -60f, -60f)
    }

    /** Dessine une page courbee (courbure technique) puis projetee dans la photo. */
    private fun drawPageMesh(
        c: Canvas, page: Bitmap, m: Matrix, leftPage: Boolean
    ) {
        // A 40×12 grid needs 41×13 vertices: two floats each in verts and one colour each in
        // colors.
        val cols = 40; val rows = 12
        val verts = FloatArray((cols + 1) * (rows + 1) * 2)
        val colors = IntArray((cols + 1) * (rows + 1))
        var vi = 0
        for (j in 0..rows) {
            for (i in 0..cols) {
                val u0 = i / cols.toFloat()
                // Mirroring puts u=0 at the spine for both pages. On the left page, column 0 (u=1)
                // then maps to px=0, which matches the bitmap's left edge.
                val u = if (leftPage) 1f - u0 else u0
                val bow = 62f  // courbure reglee pour la grande page
                // The lift is zero at the spine (u=0) and at the outer edge (u=1). It peaks near
                // u≈0.38 at about 0.42 × 99.2 ≈ 42 px, or about 33 px after the 0.8 factor.
                val arch = u.pow(0.5f) * (1f - u).pow(0.8f) * bow * 1.6f
                val base = (1f - u) * 10f           // marche de la reliure
                // The sine term widens the middle of the page by at most 0.018 × 1100 ≈ 20 px and
                // leaves the spine and the outer edge fixed.
                val px = PW + (if (leftPage) -1 else 1) * PW * (sin(PI.toFloat() * u) * 0.018f + u)
                val py = PH * (j / rows.toFloat())
                // technique -> photo
                val pt = floatArrayOf(px, py)
                m.mapPoints(pt)
                verts[vi * 2] = pt[0]
                // The lift is applied in photo pixels after the projection, so it always raises
                // the page straight up the image.
                verts[vi * 2 + 1] = pt[1] - (arch + base) * 0.8f
                // ombrage : chaud sous la reliure, plis qui s'eclaircissent vers le bord
                val fold = exp(-u * 13f) * 0.62f      // pli de reliure
                val edge = u * 0.07f                  // leger vignettage de page
                val shade = (1f - fold - edge)
                val secondFold = (if (leftPage) shade + 0.02f else
                    shade - exp(-abs(u - 0.2f) * 6f) * 0.05f)
                val lum = secondFold.coerceIn(0.20f, 1f)
                colors[vi] = Color.rgb((255 * lum).toInt(), (251 * lum).toInt(), (238 * lum).toInt())
                vi++
            }
        }
        c.drawBitmapMesh(page, cols, rows, verts, 0, colors, 0, Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG))
    }
}
