/*
 * Moves the tour forward by showing the step after k.
 */
package fr.braretia.iris

internal class ShowTourStepNext(private val activity: AdminActivity, val k: Int) : () -> Unit {
    override fun invoke() { activity.showTourStep(k + 1) }
}
