package fr.braretia.iris

import kotlin.jvm.internal.Lambda

/**
 * Arity-1 function returning pu[idx]; an index outside pu throws.
 */
internal class RightLookup(private val pu: FloatArray) : Lambda<Float>(1), (Int) -> Float {
	override fun invoke(idx: Int): Float = pu[idx]
}
