/*
 * One shared instance, usable wherever a () -> Unit callback is required.
 */
package fr.braretia.iris

/** Action vide. */
internal object BookNoOpAction : () -> Unit {
    override fun invoke() {}
}
