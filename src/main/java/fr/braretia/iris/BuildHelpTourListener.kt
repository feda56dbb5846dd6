/*
 * Starts the guided tour on the admin activity.
 */
package fr.braretia.iris

internal class BuildHelpTourListener(private val activity: AdminActivity) : () -> Unit {
    override fun invoke() {
        activity.startTour()
    }
}
