/*
 * Stores each flag it receives as the glasses debug preference.
 */
package fr.braretia.iris

internal class GlassesDebugSetter(private val activity: AdminActivity) : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        activity.prefs.glassesDebug = value
    }
}
