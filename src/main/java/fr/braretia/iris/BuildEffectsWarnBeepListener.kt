/*
 * Copies the toggle state into warnBeep, and no view is refreshed.
 */
package fr.braretia.iris

internal class BuildEffectsWarnBeepListener(private val activity: AdminActivity) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        activity.prefs.warnBeep = v
    }
}
