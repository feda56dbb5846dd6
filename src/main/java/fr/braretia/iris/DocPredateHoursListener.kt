/*
 * Stores the chosen hour count in prefs.docPredateHours as given, with no range check.
 */
package fr.braretia.iris

class DocPredateHoursListener(private val activity: AdminActivity) : (Int) -> Unit {
    override fun invoke(hours: Int) { activity.prefs.docPredateHours = hours }
}
