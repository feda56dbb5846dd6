/*
 * Callback that closes the admin screen by finishing the activity.
 */
package fr.braretia.iris

internal class AdminFinishAction(private val activity: AdminActivity) : () -> Unit {
    override fun invoke() { activity.finish() }
}
