/*
 * Writes the picked value straight into postitVanishSec, with no range check and no redraw.
 */
package fr.braretia.iris

internal class BuildEffectsVanishListener(private val activity: AdminActivity) : (Int) -> Unit {
    override fun invoke(v: Int) {
        activity.prefs.postitVanishSec = v
    }
}
