/*
 * Stores the picked option index unchanged as the vanish effect.
 */
package fr.braretia.iris

internal class PrintVanishEffectSetter(
    private val activity: AdminActivity,
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        activity.prefs.vanishEffect = index
    }
}
