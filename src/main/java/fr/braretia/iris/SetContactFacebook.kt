/*
 * Stores the given text unchanged as the contact Facebook preference.
 */
package fr.braretia.iris

internal class SetContactFacebook(private val activity: AdminActivity) : (String) -> Unit {
    override fun invoke(it: String) {
        activity.prefs.contactFacebook = it
    }
}
