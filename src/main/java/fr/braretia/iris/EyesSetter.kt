/*
 * Stores each value it receives in the activity's eyes preference.
 */
package fr.braretia.iris

internal class EyesSetter(private val activity: AdminActivity) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        activity.prefs.eyes = value
    }
}
