/*
 * Saves englishWords as true only for choice 1, then refreshes everything.
 */
package fr.braretia.iris

internal class BuildCodingEnglishWordsSetter(private val activity: AdminActivity) : (Int) -> Unit {
    override fun invoke(i: Int) {
        activity.prefs.englishWords = (i == 1)
        activity.refreshAll()
    }
}
