/*
 * Function object returning pv[idx]; an index outside pv throws.
 */
package fr.braretia.iris

internal class TopLookup(private val pv: FloatArray) : (Int) -> Float {
	override fun invoke(idx: Int): Float = pv[idx]
}
