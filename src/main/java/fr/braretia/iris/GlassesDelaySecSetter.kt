/*
 * Stores each value it receives as the glasses delay in seconds.
 */
package fr.braretia.iris

internal class GlassesDelaySecSetter(private val activity: AdminActivity) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        activity.prefs.glassesDelaySec = value
    }
}
