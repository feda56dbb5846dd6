/*
 * Checks how Footer.layout arranges the contact fields from Prefs and how PrintCrop.makeWhole
 * draws that layout as a band at the bottom of an 1800×1200 grey photo. Positions are converted
 * from millimetres to pixels at 1800/76 px per mm, and ink counts pixels with luminance under 0.3
 * to find the printed text.
 */
package fr.braretia.iris

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The contact band at the bottom of a whole-photo print. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FooterTest {
    private val prefs = Prefs(RuntimeEnvironment.getApplication())
    /**
     * A uniform grey lets any pixel the print changes be spotted.
     */
    private val grey = Bitmap.createBitmap(1800, 1200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }

    /** Dark pixels in the rectangle. */
    private fun ink(b: Bitmap, x0: Int, x1: Int, y0: Int, y1: Int) =
        (y0 until y1).sumOf { y -> (x0 until x1).count { Color.luminance(b.getPixel(it, y)) < 0.3f } }

    @Test fun theBandHoldsOneLinePerItemInUpToTwoColumnsAndNothingAboveIt() {
        // The first pass uses the default contacts; the second adds three more fields.
        for (many in listOf(false, true)) {
            if (many) {
                prefs.contactEmail = "jean@magie.example"; prefs.contactInstagram = "jeanmagie"
                prefs.contactFacebook = "jeanmagie"
            }
            val l = Footer.layout(prefs.contactFields)
            // name and site share a line; six items take two columns of three
            assertEquals(if (many) listOf(3, 3) else listOf(2), l.columns.map { it.size })
            val p = PrintCrop.makeWhole(grey, null, prefs).bitmap
            // About 23.7 px per mm; bandMm times this, measured from the bottom, gives the top of
            // the band.
            val mm = 1800 / 76f
            val top = 1200 - (l.bandMm * mm).toInt()
            // One pixel is left above the band's top to allow for rounding; above that, columns
            // 900 and 10 must stay grey.
            assertEquals(0, (0 until top - 1).count { y -> p.getPixel(900, y) != Color.GRAY || p.getPixel(10, y) != Color.GRAY })
            assertTrue((top + 1 until 1200).all { p.getPixel(5, it) == Color.WHITE })
            for (r in 0 until l.rows) {
                // Row r lies between PAD + LINE × r and one LINE further down, in cap heights
                // below the top, and must hold over 500 dark pixels.
                val y0 = top + (l.capMm * mm * (FooterLayout.PAD + FooterLayout.LINE * r)).toInt()
                val y1 = y0 + (l.capMm * mm * FooterLayout.LINE).toInt()
                assertTrue(ink(p, 0, 1800, y0, y1) > 500)
            }
            // the columns: inked stretches of the band 4 mm apart
            val inked = (0 until 1800).filter { ink(p, it, it + 1, top, 1200) > 0 }
            // Each gap between inked pixel columns wider than 3 mm separates two text columns, so
            // the columns are the gaps plus one.
            assertEquals(l.columns.size, 1 + inked.zipWithNext().count { (a, b) -> b - a > 3 * mm })
        }
    }

    @Test fun withNoContactThePrintHasNoBand() {
        // With these three emptied, no contact field is left.
        prefs.contactName = ""; prefs.contactSite = ""; prefs.contactPhone = ""
        assertEquals(0, Footer.layout(prefs.contactFields).rows)
        val p = PrintCrop.makeWhole(grey, null, prefs).bitmap
        assertEquals(Color.GRAY, p.getPixel(900, 1199))
        // makeWhole reports a footer height of zero when there is no band.
        assertEquals(0f, PrintCrop.footerMm)
    }
}
