/*
 * Saves usFigures as true only for choice 1, then refreshes everything.
 */
package fr.braretia.iris

internal class BuildCodingUsFiguresSetter(private val activity: AdminActivity) : (Int) -> Unit {
    override fun invoke(i: Int) {
        activity.prefs.usFigures = (i == 1)
        activity.refreshAll()
    }
}
