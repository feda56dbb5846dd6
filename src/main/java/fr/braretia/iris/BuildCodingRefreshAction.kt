/*
 * Callback that only calls refreshAll() on the given admin activity.
 */
package fr.braretia.iris

internal class BuildCodingRefreshAction(private val activity: AdminActivity) : () -> Unit {
    override fun invoke() {
        activity.refreshAll()
    }
}
