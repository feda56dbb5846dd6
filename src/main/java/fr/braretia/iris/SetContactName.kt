/*
 * Stores the given text unchanged as the contact name preference.
 */
package fr.braretia.iris

internal class SetContactName(private val activity: AdminActivity) : (String) -> Unit {
    override fun invoke(it: String) {
        activity.prefs.contactName = it
    }
}
