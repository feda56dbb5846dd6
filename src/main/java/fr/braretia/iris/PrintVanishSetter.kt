/*
 * Saves the vanish switch state directly into the printVanish preference.
 */
package fr.braretia.iris

internal class PrintVanishSetter(
    private val activity: AdminActivity,
) : (Boolean) -> Unit {

    override fun invoke(on: Boolean) {
        activity.prefs.printVanish = on
    }
}
