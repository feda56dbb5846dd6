/*
 * Stores the SSID time in seconds as a preference, with no screen refresh.
 */
package fr.braretia.iris

class ModuleSsidSecSetter(private val activity: AdminActivity) : (Int) -> Unit {
    override fun invoke(sec: Int) {
        activity.prefs.moduleSsidSec = sec
    }
}
