/*
 * Stores each value it receives as the opacity preference.
 */
package fr.braretia.iris

internal class OpacitySetter(private val activity: AdminActivity) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        activity.prefs.opacity = value
    }
}
