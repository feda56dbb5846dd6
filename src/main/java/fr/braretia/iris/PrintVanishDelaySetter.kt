/*
 * Looks the picked index up in Prefs.VANISH_DELAYS and saves that value, not the index, as
 * vanishDelaySec.
 */
package fr.braretia.iris

internal class PrintVanishDelaySetter(
    private val activity: AdminActivity,
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        activity.prefs.vanishDelaySec = Prefs.VANISH_DELAYS[index]
    }
}
