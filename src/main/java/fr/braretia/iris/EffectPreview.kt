/*
 * Draws a w×h bitmap preview of the selected effect on a vertical skin-tone gradient from bg. Both
 * private renderers start from bg and shrink their text by 8% per step until it fits a width tied
 * to the shape, never going below 4 px. Labels pass through glyphs so suit symbols stay as text
 * rather than emoji. The post-it case is drawn entirely by PostIt.
 */
package fr.braretia.iris

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

/**
 * Aperçu de l'effet choisi : pupille, lunettes ou post-it.
 */
object EffectPreview {

    /**
     * Any effect value other than the glasses and post-it constants, including unknown ones, falls
     * back to the eye. Bitmap.createBitmap throws if w or h is not positive.
     */
    fun draw(effect: Int, card: Card, prefs: Prefs, w: Int, h: Int): Bitmap =
        when (effect) {
            Prefs.FX_GLASSES -> glasses(card, prefs, w, h)
            Prefs.FX_POSTIT -> PostIt.preview(PostIt.textFor(card, prefs), prefs, w, h)
            else -> pupil(card, w, h)
        }

    private fun bg(w: Int, h: Int): Pair<Bitmap, Canvas> {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint()
        // CLAMP keeps the end colours beyond the gradient line, but the line already spans the
        // full height.
        p.shader = LinearGradient(
            0f, 0f, 0f, h.toFloat(),
            Color.rgb(226, 190, 165), Color.rgb(196, 156, 130), Shader.TileMode.CLAMP
        )
        c.drawPaint(p)
        return bmp to c
    }

    /**
     * Ajoute le sélecteur de variation texte (U+FE0E) après les symboles des
     * couleurs de cartes, pour éviter leur rendu en emoji.
     */
    private fun glyphs(s: String) =
        s.replace(Regex("([\u2660\u2665\u2663\u2666])"), "$1\uFE0E")

    private fun pupil(card: Card, w: Int, h: Int): Bitmap {
        val (bmp, c) = bg(w, h)
        val cx = w / 2f
        val cy = h / 2f
        // rx is the iris radius, and the white is 4.6 rx wide by 1.9 rx tall. Example with h =
        // 200: rx = 80 and ir = 76, so the white is 368 by 152 px. The 160 px iris is cut by 4 px
        // at the top and bottom.
        val rx = h * 0.4f
        val ir = rx * 0.95f
        val eye = RectF(cx - rx * 2.3f, cy - ir, cx + rx * 2.3f, cy + ir)

        // Le blanc de l'œil.
        val white = Paint(Paint.ANTI_ALIAS_FLAG)
        white.color = Color.rgb(240, 236, 232)
        c.drawOval(eye, white)

        // The clip keeps the iris, pupil and highlight inside the white. Restoring before the
        // label stops the text from being clipped.
        c.save()
        val clip = Path()
        clip.addOval(eye, Path.Direction.CW)
        c.clipPath(clip)

        val iris = Paint(Paint.ANTI_ALIAS_FLAG)
        iris.shader = RadialGradient(
            cx, cy, rx,
            intArrayOf(Color.rgb(40, 30, 20), Color.rgb(95, 120, 90), Color.rgb(50, 70, 50)),
            floatArrayOf(0.35f, 0.75f, 1f), Shader.TileMode.CLAMP
        )
        c.drawCircle(cx, cy, rx, iris)

        val pupil = Paint(Paint.ANTI_ALIAS_FLAG)
        pupil.color = Color.rgb(12, 10, 10)
        c.drawCircle(cx, cy, rx * 0.42f, pupil)

        val hi = rx * 0.35f
        val dot = Paint(Paint.ANTI_ALIAS_FLAG)
        dot.color = Color.argb(220, 255, 255, 255)
        c.drawCircle(cx + hi, cy - hi, rx * 0.12f, dot)
        c.restore()

        // Word cards show their word, and other cards show shortName.
        val label = glyphs(if (card.isWord) card.word!! else card.shortName)
        val typ = Paint(Paint.ANTI_ALIAS_FLAG)
        typ.color = Color.argb(200, 236, 238, 242)
        typ.typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
        typ.textAlign = Paint.Align.CENTER
        typ.maskFilter = BlurMaskFilter(1f, BlurMaskFilter.Blur.NORMAL)
        // Un mot d'au moins six caractères s'écrit sur deux lignes.
        val lines = if (card.isWord && label.length >= 6) Card.halves(label).toList() else listOf(label)
        typ.textSize = rx * 0.5f
        // Example with rx = 80: the size starts at 40 and shrinks by ×0.92 until the widest line
        // is at most 62.4 px.
        while (lines.maxOf { typ.measureText(it) } > rx * 0.78f && typ.textSize > 4f) typ.textSize *= 0.92f
        val step = typ.fontSpacing * 0.85f
        // Centres the block of lines on cy. The first baseline moves up by half the total line
        // spacing, and 0.35 of the size roughly centres the letters on their baseline.
        var y = cy - (lines.size - 1) * step / 2f + typ.textSize * 0.35f
        for (line in lines) {
            c.drawText(line, cx, y, typ)
            y += step
        }
        return bmp
    }

    /**
     * Two lenses sit at 30% and 70% of the width, each 0.34 w wide and 0.64 h tall. Index 0 of
     * Glasses.texts goes to the left lens and index 1 to the right. A missing or blank entry
     * leaves that lens empty.
     */
    private fun glasses(card: Card, prefs: Prefs, w: Int, h: Int): Bitmap {
        val (bmp, c) = bg(w, h)
        val texts = Glasses.texts(card, prefs)
        val ring = Paint(Paint.ANTI_ALIAS_FLAG)
        ring.style = Paint.Style.STROKE
        ring.strokeWidth = h * 0.06f
        ring.color = Color.rgb(30, 30, 34)
        val rx = w * 0.17f
        val ry = h * 0.32f
        for (i in 0 until 2) {
            val cx = w * (if (i == 0) 0.3f else 0.7f)
            val cy = h * 0.5f
            val r = RectF(cx - rx, cy - ry, cx + rx, cy + ry)
            val fill = Paint(Paint.ANTI_ALIAS_FLAG)
            fill.color = Color.argb(60, 200, 220, 240)
            c.drawOval(r, fill)
            // Le texte de ce verre.
            val text = glyphs(texts.getOrNull(i) ?: "")
            if (text.isNotBlank()) {
                val typ = Paint(Paint.ANTI_ALIAS_FLAG)
                typ.color = Color.argb(150, 255, 255, 255)
                typ.textAlign = Paint.Align.CENTER
                typ.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                typ.textSize = ry * 0.9f
                // Léger flou.
                typ.maskFilter = BlurMaskFilter(1.2f, BlurMaskFilter.Blur.NORMAL)
                // Text may use at most 1.5 rx, which is 75% of the lens width.
                while (typ.measureText(text) > rx * 1.5f && typ.textSize > 4f) typ.textSize *= 0.92f
                c.drawText(text, cx, cy + typ.textSize * 0.35f, typ)
            }
            // The frame is drawn after the tint and the text, so its stroke covers their edges.
            c.drawOval(r, ring)
        }
        // The bridge joins the inner edges of the two lenses at 45% of the height, using the
        // frame's paint.
        c.drawLine(w * 0.3f + rx, h * 0.45f, w * 0.7f - rx, h * 0.45f, ring)
        return bmp
    }

}
