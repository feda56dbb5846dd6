/*
 * Stores the given text unchanged as the contact email preference.
 */
package fr.braretia.iris

internal class SetContactEmail(private val activity: AdminActivity) : (String) -> Unit {
    override fun invoke(it: String) {
        activity.prefs.contactEmail = it
    }
}
