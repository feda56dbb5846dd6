package fr.braretia.iris

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.util.Log
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Recadrage d'impression : format 3:2, 76 mm sur le grand côté,
 * centré sur les yeux et redressé selon l'inclinaison des têtes.
 */
object PrintCrop {

    const val MARGIN = 0.6f

    /** Largeur maximale de l'image imprimée, en pixels. */
    private const val MAX_OUT_W = 3600

    /** Largeur minimale de l'image imprimée, en pixels. */
    const val MIN_OUT_W = 1800

    /** Grand côté de l'impression, en mm. */
    const val PRINT_LONG_MM = 76f

    /**
     * Hauteur du pied de page appliqué lors du dernier recadrage (mm).
     * À 0 : aucun pied de page.
     */
    var footerMm: Float = 0f

    // Proportion de l'impression (largeur / hauteur).
    const val ASPECT = 1.5f
    const val MIN_TILT_DEG = 5.0  // en-dessous, la photo est considérée droite : on ne tourne pas

    /** Résultat du recadrage dans l'image d'analyse : centre, dimensions, angle de la tête (radians). */
    data class Crop(val cx: Float, val cy: Float, val w: Float, val h: Float, val angle: Float)

    /** Image imprimée et hauteur des lettres (glyphPx) ; glyphMm la convertit en mm sur le grand côté. */
    class Out(val bitmap: Bitmap, val glyphPx: Float) {
        /**
         * 40 px on an 1800 px wide print gives about 1.69 mm.
         */
        val glyphMm: Float get() = glyphPx / bitmap.width * PRINT_LONG_MM
    }

    private fun iod(face: List<Eye>): Float =
        if (face.size >= 2) {
            hypot(
                (face.last().x - face.first().x).toDouble(),
                (face.last().y - face.first().y).toDouble(),
            ).toFloat()
        } else {
            // With a single eye, the IOD is estimated as 10.8 iris radii. A radius of 12 gives
            // 129.6.
            10.8f * (face.firstOrNull()?.irisRadius ?: 10f)
        }

    /** Inclinaison de l'axe premier œil -> dernier œil, en radians (null s'il y a moins de deux yeux). */
    private fun tilt(face: List<Eye>): Float? =
        if (face.size >= 2) {
            atan2(
                (face.last().y - face.first().y).toDouble(),
                (face.last().x - face.first().x).toDouble(),
            ).toFloat()
        } else null

    /**
     * Détermine la zone à imprimer : la tête dominante (plus grande IOD) en
     * priorité, avec toutes les têtes si elles tiennent ensemble sur l'impression.
     */
    fun cropFor(faces: List<List<Eye>>, imgW: Int, imgH: Int): Pair<Crop, List<Int>>? {
        val idx = faces.indices.filter { faces[it].isNotEmpty() }
        if (idx.isEmpty()) return null
        // On equal IODs, the earlier index wins.
        val main = idx.reduce { a, b -> if (iod(faces[a]) >= iod(faces[b])) a else b }
        val single = bandFor(faces, listOf(main), main, imgW, imgH)
        if (idx.size == 1) return single to listOf(main)
        val pair = bandFor(faces, idx, main, imgW, imgH)
        // Têtes trop éloignées : le recadrage sur la seule tête dominante est gardé.
        // 1) pair.w ≤ single.w * 2.8 — sinon la tête dominante deviendrait trop petite.
        // 2) pair.w ≤ imgW * 1.05 — le groupe ne doit pas dépasser la largeur de l'image.
        return if (pair.w <= single.w * 2.8f && pair.w <= imgW * 1.05f) pair to idx else single to listOf(main)
    }

    /**
     * Rectangle 3:2 englobant les iris des têtes [which], incliné selon leur
     * inclinaison moyenne, dimensionné d'après l'IOD de la tête [main].
     */
    private fun bandFor(faces: List<List<Eye>>, which: List<Int>, main: Int, imgW: Int, imgH: Int): Crop {
        val mainIod = iod(faces[main])
        val tilts = which.mapNotNull { tilt(faces[it]) }
        // Moyenne arithmétique simple des inclinaisons.
        val angle = if (tilts.isEmpty()) 0f else tilts.sum() / tilts.size
        // Averaged tilts of 5° or less count as level. For example, 0.07 rad (about 4°) gives 0.
        val a = if (abs(Math.toDegrees(angle.toDouble())) > MIN_TILT_DEG) angle else 0f
        // Les extrêmes des anneaux d'iris le long des axes de la tête (u) et perpendiculaire (v).
        val eyes = which.flatMap { faces[it] }
        // eyes is never empty, because only indices of non-empty faces reach this point.
        val ox = eyes[0].x
        val oy = eyes[0].y
        val cosn = cos(-a)
        val sinn = sin(-a)
        var u0 = Float.MAX_VALUE
        var u1 = -Float.MAX_VALUE
        var v0 = Float.MAX_VALUE
        var v1 = -Float.MAX_VALUE
        for (e in eyes) {
            val dx = e.x - ox
            val dy = e.y - oy
            val u = dx * cosn - dy * sinn
            val v = dx * sinn + dy * cosn
            u0 = min(u0, u - e.irisRadius)
            u1 = max(u1, u + e.irisRadius)
            v0 = min(v0, v - e.irisRadius)
            v1 = max(v1, v + e.irisRadius)
        }
        // Rectangle : étendue des iris plus 1,2 IOD en largeur et 0,8 IOD en
        // hauteur, puis agrandi dans l'autre sens jusqu'au format 3:2.
        var w = (u1 - u0) + (0.6f + MARGIN) * mainIod
        var h = (v1 - v0) + 0.8f * mainIod
        if (w / ASPECT < h) w = ASPECT * h else h = w / ASPECT
        // Centre : milieu des iris, ramené dans l'image quand le rectangle y tient.
        val cu = (u0 + u1) / 2f
        val cv = (v0 + v1) / 2f
        val cosa = cos(a)
        val sina = sin(a)
        var cx = ox + cu * cosa - cv * sina
        var cy = oy + cu * sina + cv * cosa
        val ex = (abs(w * cosa) + abs(h * sina)) / 2f
        val ey = (abs(w * sina) + abs(h * cosa)) / 2f
        // coerceIn throws when ex > imgW - ex. The width test before it covers exactly that case
        // by centring instead.
        cx = if (2f * ex >= imgW) imgW / 2f else cx.coerceIn(ex, imgW - ex)
        cy = if (2f * ey >= imgH) imgH / 2f else cy.coerceIn(ey, imgH - ey)
        return Crop(cx, cy, w, h, a)
    }

    /** Fait glisser le recadrage vers le bas de [d] px (le long de l'axe vertical du recadrage). */
    fun shiftDown(c: Crop, d: Float) = c.copy(
        cx = c.cx - d * sin(c.angle),
        cy = c.cy + d * cos(c.angle),
    )

    /** Largeur du bitmap imprimé (px) : largeur du recadrage, bornée entre [MIN_OUT_W] et [MAX_OUT_W]. */
    fun outWidth(crop: Crop): Int = max(MIN_OUT_W, min(MAX_OUT_W, crop.w.roundToInt()))

    /**
     * Position d'un point dans l'image recadrée imprimée (redressée)
     * — même transformation que resample().
     */
    fun map(crop: Crop, outW: Int, outH: Int, x: Float, y: Float): Pair<Float, Float> {
        // This is the inverse of resample: s is output px per source px, and the rotation is by
        // -angle.
        val s = outW / crop.w
        val dx = x - crop.cx
        val dy = y - crop.cy
        val cosa = cos(-crop.angle)
        val sina = sin(-crop.angle)
        return Pair(outW / 2f + (dx * cosa - dy * sina) * s, outH / 2f + (dx * sina + dy * cosa) * s)
    }

    /**
     * Produit l'image à imprimer : le recadrage incliné est rééchantillonné en
     * bitmap droit (bicubique), les cartes de texte sont tracées sous les yeux
     * de chaque tête retenue, puis le pied de page si les réglages le demandent.
     * Retourne null s'il n'y a aucun visage.
     */
    fun make(ctx: Context, src: Bitmap, res: Marker.Result, card: Card, prefs: Prefs): Out? {
        val (recadrage, idx) = cropFor(res.faces, src.width, src.height) ?: return null

        // Pied de page : décale le recadrage vers le bas pour lui réserver sa
        // tranche (rapport à la hauteur de l'impression, 50,67 mm).
        val pied: FooterLayout.Layout? =
            if (prefs.printFooter) Footer.layout(prefs.contactFields).takeIf { it.rows > 0 } else null
        // 50.666668 is 76 / 1.5, the print height in mm. A 10 mm band on a crop of height 400
        // gives a ratio of 0.197 and a shift of 39.5 px.
        val rapportMm = (pied?.bandMm ?: 0f) / FooterLayout.PRINT_H_MM
        val crop = if (pied != null) shiftDown(recadrage, recadrage.h * rapportMm / 2f) else recadrage

        val outW = outWidth(crop)
        // outW 1800 gives outH 1200.
        val outH = (outW / ASPECT).roundToInt()
        val imprimable = resample(src, crop, outW, outH)
        // Output px per source px. It scales the iris radii for the card layout.
        val ech = outW / crop.w

        // Plusieurs têtes sur la même impression : le texte est agrandi du rapport
        // entre le recadrage commun et celui de la seule tête dominante (au moins 1).
        val dominantBoost: Float =
            if (idx.size > 1) {
                val dominant = idx.reduce { a, b -> if (iod(res.faces[a]) >= iod(res.faces[b])) a else b }
                // dominant comes from idx, whose faces are non-empty, so cropFor cannot return
                // null here.
                val rCrop = cropFor(listOf(res.faces[dominant]), src.width, src.height)!!
                (crop.w / rCrop.first.w).coerceAtLeast(1f)
            } else 1f

        // Échelle utilisateur du texte, multipliée par l'agrandissement de groupe.
        val finalScale = (prefs.printTextScale / 100f) * dominantBoost

        var glyphPx = 0f
        for (f in idx) {
            val eyes = res.faces[f].map {
                val (u, v) = map(crop, outW, outH, it.x, it.y)
                Eye(u, v, it.irisRadius * ech)
            }
            // Têtes écartées de l'impression : seul le nom court de la carte est écrit.
            val byFace = if (idx.size < res.faces.size) {
                listOf(card.shortName)
            } else {
                // The text list may be shorter than the face list. A missing entry falls back to
                // the short name.
                res.texts.getOrNull(f) ?: listOf(card.shortName)
            }
            val cardGlyphPx = CardRenderer.drawOn(
                imprimable, eyes, byFace, prefs,
                sizeMul = finalScale,
            )
            // On garde la plus grande hauteur de lettres rendue.
            glyphPx = max(glyphPx, cardGlyphPx)
        }

        if (pied != null) Footer.draw(imprimable, pied)
        // This shared state is overwritten by every make and makeWhole call.
        footerMm = pied?.capMm ?: 0f
        val sortie = Out(imprimable, glyphPx)
        val angleDeg = String.format("%.1f", Math.toDegrees(crop.angle.toDouble()))
        val couple = idx.size
        val total = res.faces.size
        val lettreMm = String.format("%.2f", sortie.glyphMm)
        val piedLog = pied?.let {
            val mm = String.format("%.2f", footerMm)
            val lignes = it.rows
            val colonnes = it.columns.size
            val retires = if (it.dropped.isEmpty()) "" else ", retirés : " + it.dropped.joinToString { it.kind.label }
            ", coordonnées $mm mm, $colonnes col. × $lignes lignes$retires"
        } ?: ""
        Log.i("IrisZoom", "Impression : ${outW}x$outH, recadrage ${crop.w.roundToInt()} px, angle $angleDeg°, " +
            "visages $couple/$total, lettres ${glyphPx.roundToInt()} px = $lettreMm mm sur 76 mm$piedLog")
        return sortie
    }

    /**
     * Mode photo entière : le plus grand rectangle 3:2 pris entièrement dans
     * l'image, centré sur [focus] (ou sur le centre de l'image) et ramené
     * dans l'image si besoin.
     */
    fun makeWhole(src: Bitmap, focus: RectF?, prefs: Prefs): Out {
        val sw = src.width.toFloat()
        val sh = src.height.toFloat()
        // Rectangle 3:2 imprimable le plus grand possible, entièrement DANS l'image.
        var cw = sw
        var ch = sw / ASPECT
        if (ch > sh) {
            ch = sh
            cw = sh * ASPECT
        }
        // cw ≤ sw and ch ≤ sh, so these coerceIn ranges are always valid.
        val cx = (focus?.centerX() ?: (sw / 2f)).coerceIn(cw / 2f, sw - cw / 2f)
        val cy = (focus?.centerY() ?: (sh / 2f)).coerceIn(ch / 2f, sh - ch / 2f)
        val crop = Crop(cx, cy, cw, ch, 0f)
        val outW = outWidth(crop)
        val outH = (outW / ASPECT).roundToInt()
        val base = resample(src, crop, outW, outH)
        val pied =
            if (prefs.printFooter) Footer.layout(prefs.contactFields).takeIf { it.rows > 0 } else null
        if (pied != null) Footer.draw(base, pied)
        footerMm = pied?.capMm ?: 0f
        Log.i("IrisZoom", "Impression (photo entière) : ${outW}x$outH")
        // Whole-photo prints draw no card, so the letter height is 0.
        return Out(base, 0f)
    }

    /**
     * Rééchantillonne le recadrage (zone [crop], inclinée de crop.angle) en
     * bitmap droit de [outW] x [outH] px, bicubique. Seul le rectangle source
     * couvert par le recadrage est lu.
     */
    private fun resample(src: Bitmap, crop: Crop, outW: Int, outH: Int): Bitmap {
        // Source px per output px.
        val s = crop.w / outW
        val cosa = cos(crop.angle)
        val sina = sin(crop.angle)

        // Rectangle source [x0,x1]x[y0,y1] couvert par le recadrage incliné,
        // élargi de 3 px pour le voisinage du noyau bicubique.
        val ext = (abs(crop.w * cosa) + abs(crop.h * sina)) / 2f + 3
        val extY = (abs(crop.w * sina) + abs(crop.h * cosa)) / 2f + 3
        val x0 = kotlin.math.max(0, floor(crop.cx - ext).toInt())
        val x1 = kotlin.math.min(src.width - 1, (crop.cx + ext).toInt() + 1)
        val y0 = kotlin.math.max(0, floor(crop.cy - extY).toInt())
        val y1 = kotlin.math.min(src.height - 1, (crop.cy + extY).toInt() + 1)
        val bw = x1 - x0 + 1
        val bh = y1 - y0 + 1
        val buf = IntArray(bw * bh)
        // Only the clamped box is read. When the crop goes past the image, the box is smaller than
        // the crop, and the clamped neighbour indices below repeat the edge pixels.
        src.getPixels(buf, 0, bw, x0, y0, bw, bh)

        val out = IntArray(outW * outH)
        val wx = FloatArray(4)
        val wy = FloatArray(4)
        for (yo in 0 until outH) {
            val dy = (yo + 0.5f - outH / 2f) * s
            for (xo in 0 until outW) {
                val dx = (xo + 0.5f - outW / 2f) * s
                // Subtracting 0.5 turns pixel-centre coordinates into index space. Subtracting x0
                // makes them relative to the partial buffer read below.
                val x = crop.cx + dx * cosa - dy * sina - 0.5f - x0
                val y = crop.cy + dx * sina + dy * cosa - 0.5f - y0
                val xi = floor(x).toInt()
                val yi = floor(y).toInt()
                cubicWeights(x - xi, wx)
                cubicWeights(y - yi, wy)
                var r = 0f
                var g = 0f
                var b = 0f
                for (j in 0..3) {
                    val row = (yi - 1 + j).coerceIn(0, bh - 1) * bw
                    var rr = 0f
                    var gg = 0f
                    var bb = 0f
                    for (i in 0..3) {
                        val c = buf[row + (xi - 1 + i).coerceIn(0, bw - 1)]
                        rr += (c shr 16 and 0xFF) * wx[i]
                        gg += (c shr 8 and 0xFF) * wx[i]
                        bb += (c and 0xFF) * wx[i]
                    }
                    r += rr * wy[j]
                    g += gg * wy[j]
                    b += bb * wy[j]
                }
                // The negative lobes can push sums outside 0..255, hence the clamp. Alpha is
                // forced opaque and source alpha is ignored.
                out[yo * outW + xo] = (0xFF shl 24) or
                    (r.roundToInt().coerceIn(0, 255) shl 16) or
                    (g.roundToInt().coerceIn(0, 255) shl 8) or
                    b.roundToInt().coerceIn(0, 255)
            }
        }
        // Bitmap.createBitmap from an int array gives an immutable bitmap. The mutable copy is
        // what lets CardRenderer.drawOn and Footer.draw paint on it afterwards.
        return Bitmap.createBitmap(out, outW, outH, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true)
    }

    /** Poids de Catmull-Rom pour les points (-1, 0, 1, 2), position relative t. */
    private fun cubicWeights(t: Float, w: FloatArray) {
        val t2 = t * t
        val t3 = t2 * t
        // The four weights always sum to 1. At t = 0 they are (0, 1, 0, 0), so the sample lands
        // exactly on the pixel.
        w[0] = -0.5f * t3 + t2 - 0.5f * t
        w[1] = 1.5f * t3 - 2.5f * t2 + 1f
        w[2] = -1.5f * t3 + 2f * t2 + 0.5f * t
        w[3] = 0.5f * t3 - 0.5f * t2
    }
}
