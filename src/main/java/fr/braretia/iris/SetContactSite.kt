/*
 * Stores the given text unchanged as the contact site preference.
 */
package fr.braretia.iris

internal class SetContactSite(private val activity: AdminActivity) : (String) -> Unit {
    override fun invoke(it: String) {
        activity.prefs.contactSite = it
    }
}
