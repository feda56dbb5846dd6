/*
 * Stores each value it receives as the glasses intensity preference.
 */
package fr.braretia.iris

internal class GlassesIntensitySetter(private val activity: AdminActivity) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        activity.prefs.glassesIntensity = value
    }
}
