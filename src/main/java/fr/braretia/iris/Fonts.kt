package fr.braretia.iris

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import kotlin.random.Random

/** Bibliothèque de polices « livre » : écritures manuscrites et imprimées. */
object Fonts {

    /** Application, pour le chargement paresseux des polices des assets. */
    @Volatile private var app: Context? = null

    /** Une police : son fichier (ou un repli système), son nom affiché et son
     *  facteur de taille. */
    class Hand(val file: String, val name: String, val scale: Float)

    /** Écritures manuscrites. Leur index est leur position dans cette liste. */
    val HANDS = listOf(
        Hand("caveat.ttf", "Caveat", 1.15f),
        Hand("kalam.ttf", "Kalam", 1.00f),
        Hand("patrickhand.ttf", "Patrick Hand", 1.05f),
        Hand("indieflower.ttf", "Indie Flower", 1.00f),
        Hand("shadowsintolight.ttf", "Shadows Into Light", 1.05f),
        Hand("gochihand.ttf", "Gochi Hand", 1.05f),
        Hand("permanentmarker.ttf", "Permanent Marker", 0.95f),
        Hand("reeniebeanie.ttf", "Reenie Beanie", 1.25f)
    )

    /** Écritures imprimées ; « @serif » et « @sans » désignent les polices
     *  du système. */
    val PRINTED = listOf(
        Hand("ebgaramond.ttf", "Livre (Garamond)", 1.00f),
        Hand("courierprime.ttf", "Machine à écrire", 0.95f),
        Hand("specialelite.ttf", "Vieille machine", 0.95f),
        Hand("@serif", "Journal (Times)", 1.00f),
        Hand("@sans", "Document (Arial)", 0.95f)
    )

    /** Les deux lots : les manuscrites d'abord, les imprimées ensuite. */
    val BOOK: List<Hand> get() = HANDS + PRINTED

    /** Mémorise le contexte de l'application pour charger les polices des assets. */
    fun init(ctx: android.content.Context) { if (app == null) app = ctx.applicationContext }

    /**
     * Handwritten fonts use keys 0 to HANDS.size-1 and printed fonts use 100+p. The two ranges
     * stay apart only while HANDS has fewer than 100 entries. Fallbacks are cached too, so a call
     * before init keeps the fallback.
     */
    private val cache = HashMap<Int, Typeface>()

    /** Police de la bibliothèque « livre » : manuscrite si la valeur est
     *  l'index d'une manuscrite (0..N-1), imprimée au-delà. Une valeur
     *  négative donne la première imprimée. */
    fun book(i: Int): Typeface {
        // AUTO (-1) and any other negative value land on the first printed font.
        if (i < 0) return book(HANDS.size)
        if (i < HANDS.size) return hand(i)
        // Values past the last printed font use the last one.
        val p = (i - HANDS.size).coerceIn(0, PRINTED.size - 1)
        return synchronized(cache) { cache.getOrPut(100 + p) {
            (when (PRINTED[p].file) {
                "@serif" -> Typeface.SERIF
                "@sans" -> Typeface.SANS_SERIF
                else -> try { app?.assets?.let { Typeface.createFromAsset(it, "fonts/${PRINTED[p].file}") } } catch (e: Exception) { null }
            } ?: Typeface.SERIF)
        } }
    }

    /** Police manuscrite n° [i]. Repli : police cursive du système. */
    fun hand(i: Int): Typeface {
        return synchronized(cache) {
            // Out-of-range indices use the first or last handwritten font.
            val i2 = i.coerceIn(0, HANDS.size - 1)
            cache.getOrPut(i2) {
                try {
                    app?.assets?.let { Typeface.createFromAsset(it, "fonts/${HANDS[i2].file}") }
                } catch (e: Exception) { null } ?: Typeface.create("casual", Typeface.NORMAL)
            }
        }
    }

    /** Valeur de réglage spéciale pour la police. */
    const val AUTO = -1

    /** Trace un texte centré sur ([cx], [cy]). Avec [natural], chaque glyphe
     *  est légèrement penché, décalé et redimensionné au hasard. */
    fun drawHand(c: Canvas, lines: List<String>, cx: Float, cy: Float,
                 paint: Paint, rnd: Random, natural: Boolean) {
        val base = paint.textSize
        val lh = paint.fontSpacing * 0.92f
        // Centers the block of lines on cy. With 3 lines and lh = 40, the first line sits 40 above
        // cy. base × 0.33 moves the baseline down so the glyphs sit around the middle.
        var yy = cy - (lines.size - 1) * lh / 2f + base * 0.33f
        // Left alignment is needed because x is placed glyph by glyph.
        paint.textAlign = Paint.Align.LEFT
        for (line in lines) {
            val glyphs = splitGlyphs(line)
            // The random draws happen in a fixed order. Reordering them changes the drawing for
            // the same seed. Sizes vary by up to ±7 %.
            val size = FloatArray(glyphs.size) {
                if (natural) base * (1f + (rnd.nextFloat() - 0.5f) * 0.14f) else base
            }
            // Tilt of up to ±4.5 degrees per glyph.
            val angle = FloatArray(glyphs.size) { if (natural) (rnd.nextFloat() - 0.5f) * 9f else 0f }
            val dy = FloatArray(glyphs.size) {
                if (natural) (rnd.nextFloat() - 0.5f) * base * 0.07f else 0f
            }
            // Largeurs propres à chaque taille, pour caler glyphe par glyphe.
            val w = FloatArray(glyphs.size) {
                paint.textSize = size[it]; paint.measureText(glyphs[it])
            }
            // Slope of the whole line, up to ±0.025. The vertical offset grows with distance from
            // cx.
            val lean = if (natural) (rnd.nextFloat() - 0.5f) * 0.05f else 0f
            var x = cx - w.sum() / 2f
            for (i in glyphs.indices) {
                paint.textSize = size[i]
                val m = x + w[i] / 2f
                val baselineY = yy + dy[i] + (m - cx) * lean
                // Each glyph turns around its own middle on the baseline.
                c.save(); c.rotate(angle[i], m, baselineY)
                c.drawText(glyphs[i], x, baselineY, paint); c.restore()
                // Crénage légèrement aléatoire.
                x += w[i] * if (natural) 0.98f + rnd.nextFloat() * 0.04f else 1f
            }
            yy += lh
        }
        // textSize was changed for each glyph, so the caller's value is put back.
        paint.textSize = base
    }

    /** Découpe en points de code, chacun gardant un éventuel U+FE0E qui le suit. */
    fun splitGlyphs(s: String): List<String> {
        val out = ArrayList<String>()
        var i = 0
        while (i < s.length) {
            // Keeps a surrogate pair as one glyph.
            var j = i + Character.charCount(s.codePointAt(i))
            // Un sélecteur de variation U+FE0E qui suit le point de code
            // reste avec lui.
            if (j < s.length && s[j] == '\uFE0E') j++
            out.add(s.substring(i, j)); i = j
        }
        return out
    }
}
