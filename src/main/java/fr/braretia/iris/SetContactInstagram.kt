/*
 * Stores the given text unchanged as the contact Instagram preference.
 */
package fr.braretia.iris

internal class SetContactInstagram(private val activity: AdminActivity) : (String) -> Unit {
    override fun invoke(it: String) {
        activity.prefs.contactInstagram = it
    }
}
