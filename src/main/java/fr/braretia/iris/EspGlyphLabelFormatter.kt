/*
 * Builds a row label from a 1-based row index and the order array.
 */
package fr.braretia.iris

internal class EspGlyphLabelFormatter(private val o: IntArray) : (Int) -> CharSequence {
    override fun invoke(i: Int): CharSequence {
        // Both the row and the stored glyph numbers are 1-based. For example, i=2 with o[1]=5
        // gives "2 = " plus ESP_GLYPHS[4].
        return i.toString() + " = " + Card.ESP_GLYPHS[o[i - 1] - 1]
    }
}
