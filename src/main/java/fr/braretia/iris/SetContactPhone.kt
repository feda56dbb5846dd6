/*
 * Stores the given text unchanged as the contact phone preference.
 */
package fr.braretia.iris

internal class SetContactPhone(private val activity: AdminActivity) : (String) -> Unit {
    override fun invoke(it: String) {
        activity.prefs.contactPhone = it
    }
}
