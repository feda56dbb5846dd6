package fr.braretia.iris

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Pied de page des impressions : la moitié Android de [FooterLayout]. Mesure les textes dans
 * la police du pied de page, puis peint le bandeau des coordonnées (icône et texte par rubrique)
 * en bas de l'image imprimée.
 */
object Footer {

    /** Encre du bandeau, sur fond blanc. */
    private const val INK = 0xFF2A2A2E.toInt()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        color = INK
        textSize = 100f
    }

    /** Hauteur d'une capitale, en fraction de la taille du texte. */
    private val capRatio: Float by lazy {
        val r = Rect()
        synchronized(paint) { paint.getTextBounds("H", 0, 1, r) }
        max(0.3f, r.height() / 100f)
    }

    /** Disposition des rubriques renseignées ; 0 ligne quand il n'y a rien à écrire. */
    fun layout(fields: FooterLayout.Fields): FooterLayout.Layout =
        FooterLayout.layout(FooterLayout.items(fields)) { text ->
            // Largeur du texte en hauteurs de capitale, à la même taille de police.
            synchronized(paint) { paint.textSize = 100f; paint.measureText(text) } / (100f * capRatio)
        }

    /**
     * Peint le bandeau [layout] en bas de [bitmap] (modifiable) : 1 mm = largeur / 76, colonnes
     * centrées, lignes au pas de [FooterLayout.LINE] capitales.
     */
    fun draw(bitmap: Bitmap, layout: FooterLayout.Layout) {
        if (layout.rows == 0) return
        val mm = bitmap.width / FooterLayout.PRINT_W_MM
        val cap = layout.capMm * mm
        val band = layout.bandMm * mm
        val top = bitmap.height - band
        val c = Canvas(bitmap)
        c.drawRect(0f, top, bitmap.width.toFloat(), bitmap.height.toFloat(), Paint().apply { color = Color.WHITE })
        synchronized(paint) {
            paint.textSize = cap / capRatio
            // Largeur de chaque colonne : sa rubrique la plus longue, icône comprise.
            val widths = layout.columns.map { col ->
                col.maxOf { cap * (FooterLayout.ICON + FooterLayout.ICON_GAP) + paint.measureText(it.text) }
            }
            val total = widths.sum() + FooterLayout.COL_GAP_MM * mm * (widths.size - 1)
            var x = max(FooterLayout.SIDE_MM * mm, (bitmap.width - total) / 2f)
            for ((i, col) in layout.columns.withIndex()) {
                for ((row, item) in col.withIndex()) {
                    // Milieu de la ligne ; la capitale y est centrée, l'icône aussi.
                    val mid = top + cap * (FooterLayout.PAD + FooterLayout.LINE * (row + 0.5f))
                    val icon = cap * FooterLayout.ICON
                    Ui.Icon(ICONS.getValue(item.kind), INK).apply {
                        setBounds(x.roundToInt(), (mid - icon / 2).roundToInt(),
                            (x + icon).roundToInt(), (mid + icon / 2).roundToInt())
                        draw(c)
                    }
                    c.drawText(item.text, x + cap * (FooterLayout.ICON + FooterLayout.ICON_GAP), mid + cap / 2f, paint)
                }
                x += widths[i] + FooterLayout.COL_GAP_MM * mm
            }
        }
    }

    // personne
    private const val IC_NAME = "M12,12c2.21,0 4,-1.79 4,-4s-1.79,-4 -4,-4 -4,1.79 -4,4 1.79,4 4,4zM12,14c-2.67,0 -8,1.34 -8,4v2h16v-2c0,-2.66 -5.33,-4 -8,-4z"
    // globe : cercle, méridien et équateur
    private const val IC_SITE = "M12,2a10,10 0 1,1 0,20a10,10 0 1,1 0,-20zM12,4a8,8 0 1,0 0,16a8,8 0 1,0 0,-16zM12,3a4.5,9 0 1,1 0,18a4.5,9 0 1,1 0,-18zM12,5a2.5,7 0 1,0 0,14a2.5,7 0 1,0 0,-14zM11,3h2v18h-2zM3,11h18v2H3z"
    // combiné
    private const val IC_PHONE = "M6.62,10.79c1.44,2.83 3.76,5.14 6.59,6.59l2.2,-2.2c0.27,-0.27 0.67,-0.36 1.02,-0.24 1.12,0.37 2.33,0.57 3.57,0.57 0.55,0 1,0.45 1,1V20c0,0.55 -0.45,1 -1,1 -9.39,0 -17,-7.61 -17,-17 0,-0.55 0.45,-1 1,-1h3.5c0.55,0 1,0.45 1,1 0,1.25 0.2,2.45 0.57,3.57 0.11,0.35 0.03,0.74 -0.25,1.02l-2.2,2.2z"
    // enveloppe
    private const val IC_EMAIL = "M20,4H4c-1.1,0 -1.99,0.9 -1.99,2L2,18c0,1.1 0.9,2 2,2h16c1.1,0 2,-0.9 2,-2V6c0,-1.1 -0.9,-2 -2,-2zM20,8l-8,5 -8,-5V6l8,5 8,-5v2z"
    // carré arrondi évidé d'un « f »
    private const val IC_FACEBOOK = "M5,3h14a2,2 0 0,1 2,2v14a2,2 0 0,1 -2,2H5a2,2 0 0,1 -2,-2V5a2,2 0 0,1 2,-2zM13,21h2.6v-7.4h2.4l0.4,-2.8h-2.8V9.2c0,-0.8 0.3,-1.3 1.4,-1.3h1.5V5.4c-0.3,0 -1.1,-0.1 -2.1,-0.1 -2.1,0 -3.4,1.3 -3.4,3.6v1.9H10.6v2.8H13z"
    // carré arrondi, objectif et viseur
    private const val IC_INSTAGRAM = "M7,2h10a5,5 0 0,1 5,5v10a5,5 0 0,1 -5,5H7a5,5 0 0,1 -5,-5V7a5,5 0 0,1 5,-5zM7,4a3,3 0 0,0 -3,3v10a3,3 0 0,0 3,3h10a3,3 0 0,0 3,-3V7a3,3 0 0,0 -3,-3zM12,7a5,5 0 1,1 0,10a5,5 0 1,1 0,-10zM12,9a3,3 0 1,0 0,6a3,3 0 1,0 0,-6zM17.5,5.2a1.3,1.3 0 1,1 0,2.6a1.3,1.3 0 1,1 0,-2.6z"
    // note de musique
    private const val IC_TIKTOK = "M13,2h3c0.2,2.4 1.9,4.1 4.5,4.3v3c-1.7,0 -3.2,-0.5 -4.5,-1.4v7.1c0,3.5 -2.8,6 -6,6 -3.3,0 -6,-2.7 -6,-6 0,-3.3 2.7,-6 6,-6 0.3,0 0.7,0 1,0.1v3.1c-0.3,-0.1 -0.7,-0.2 -1,-0.2 -1.6,0 -3,1.3 -3,3 0,1.6 1.4,3 3,3 1.7,0 3,-1.4 3,-3z"
    // écran arrondi évidé d'un triangle de lecture
    private const val IC_YOUTUBE = "M4.5,4.5h15a2.5,2.5 0 0,1 2.5,2.5v10a2.5,2.5 0 0,1 -2.5,2.5h-15a2.5,2.5 0 0,1 -2.5,-2.5V7a2.5,2.5 0 0,1 2.5,-2.5zM10,8.5v7l6,-3.5z"

    private val ICONS = mapOf(
        FooterLayout.Kind.NAME to IC_NAME,
        FooterLayout.Kind.NAME_SITE to IC_NAME,
        FooterLayout.Kind.SITE to IC_SITE,
        FooterLayout.Kind.PHONE to IC_PHONE,
        FooterLayout.Kind.EMAIL to IC_EMAIL,
        FooterLayout.Kind.FACEBOOK to IC_FACEBOOK,
        FooterLayout.Kind.INSTAGRAM to IC_INSTAGRAM,
        FooterLayout.Kind.TIKTOK to IC_TIKTOK,
        FooterLayout.Kind.YOUTUBE to IC_YOUTUBE,
    )
}
