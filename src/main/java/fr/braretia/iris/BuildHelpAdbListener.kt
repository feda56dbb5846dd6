/*
 * Copies the toggle state into testAdb, and the screen is not refreshed.
 */
package fr.braretia.iris

internal class BuildHelpAdbListener(private val activity: AdminActivity) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        activity.prefs.testAdb = v
    }
}
