/*
 * Saves valueFirst as true only for choice 1, then refreshes everything.
 */
package fr.braretia.iris

internal class BuildCodingValueFirstSetter(private val activity: AdminActivity) : (Int) -> Unit {
    override fun invoke(i: Int) {
        activity.prefs.valueFirst = (i == 1)
        activity.refreshAll()
    }
}
