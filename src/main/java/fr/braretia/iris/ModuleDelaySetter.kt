/*
 * Stores a delay in seconds as a preference; nothing on screen is redrawn.
 */
package fr.braretia.iris

class ModuleDelaySetter(private val activity: AdminActivity) : (Int) -> Unit {
    override fun invoke(seconds: Int) {
        activity.prefs.moduleDelaySec = seconds
    }
}
