/*
 * Function object returning pu[idx]; an index outside pu throws.
 */
package fr.braretia.iris

internal class LeftLookup(private val pu: FloatArray) : (Int) -> Float {
	override fun invoke(idx: Int): Float = pu[idx]
}
