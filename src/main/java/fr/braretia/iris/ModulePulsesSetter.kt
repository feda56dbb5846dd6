/*
 * Stores a checkbox state as the pulses preference, without redrawing anything.
 */
package fr.braretia.iris

class ModulePulsesSetter(private val activity: AdminActivity) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        activity.prefs.modulePulses = checked
    }
}
