/*
 * Skips ahead by requesting step index tourSteps.size, one past the final step.
 */
package fr.braretia.iris

internal class ShowTourStepSkip(private val activity: AdminActivity) : () -> Unit {
    override fun invoke() { activity.showTourStep(activity.tourSteps.size) }
}
