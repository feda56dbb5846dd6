/*
 * Stores the given text unchanged as the contact YouTube preference.
 */
package fr.braretia.iris

internal class SetContactYoutube(private val activity: AdminActivity) : (String) -> Unit {
    override fun invoke(it: String) {
        activity.prefs.contactYoutube = it
    }
}
