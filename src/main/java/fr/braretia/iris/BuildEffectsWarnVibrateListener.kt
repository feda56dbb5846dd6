/*
 * Copies the toggle state into warnVibrate, and no view is refreshed.
 */
package fr.braretia.iris

internal class BuildEffectsWarnVibrateListener(private val activity: AdminActivity) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        activity.prefs.warnVibrate = v
    }
}
