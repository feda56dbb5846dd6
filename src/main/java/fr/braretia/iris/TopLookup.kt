package fr.braretia.iris

import kotlin.jvm.internal.Lambda

/**
 * Arity-1 function returning pv[idx]; an index outside pv throws.
 */
internal class TopLookup(private val pv: FloatArray) : Lambda<Float>(1), (Int) -> Float {
	override fun invoke(idx: Int): Float = pv[idx]
}
