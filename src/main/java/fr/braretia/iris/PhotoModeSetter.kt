/*
 * Writes the chosen option index straight into the preferences' mode.
 */
package fr.braretia.iris

internal class PhotoModeSetter(
    private val activity: AdminActivity,
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        activity.prefs.mode = index
    }
}
