/*
 * Saves the switch state to glassesAlsoPupils without triggering any refresh.
 */
package fr.braretia.iris

internal class GlassesAlsoPupilsSetter(private val activity: AdminActivity) : (Boolean) -> Unit {
    override fun invoke(b: Boolean) {
        activity.prefs.glassesAlsoPupils = b
    }
}
