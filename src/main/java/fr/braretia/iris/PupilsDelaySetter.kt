/*
 * Saves the chosen value unchanged as pupilsDelaySec, without refreshing.
 */
package fr.braretia.iris

internal class PupilsDelaySetter(private val activity: AdminActivity) : (Int) -> Unit {
    override fun invoke(i: Int) {
        activity.prefs.pupilsDelaySec = i
    }
}
