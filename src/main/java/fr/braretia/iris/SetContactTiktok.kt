/*
 * Stores the given text unchanged as the contact TikTok preference.
 */
package fr.braretia.iris

internal class SetContactTiktok(private val activity: AdminActivity) : (String) -> Unit {
    override fun invoke(it: String) {
        activity.prefs.contactTiktok = it
    }
}
