/*
 * Stores each value it receives as the glasses card size preference.
 */
package fr.braretia.iris

internal class GlassesCardSizeSetter(private val activity: AdminActivity) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        activity.prefs.glassesCardSize = value
    }
}
