/*
 * Stop callback that does nothing; being a stateless object, it can be shared.
 */
package fr.braretia.iris

internal object SearchPocketStop : () -> Unit {
    override fun invoke() {}
}
