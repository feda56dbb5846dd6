/*
 * Sets document i's text by copying the prefs list, replacing that entry and reassigning the list.
 */
package fr.braretia.iris

internal class BuildTourDocBody(private val activity: AdminActivity, val i: Int) : (String) -> Unit {
    override fun invoke(t: String) {
        val docs = activity.prefs.docs.toMutableList(); docs[i] = docs[i].copy(text = t); activity.prefs.docs = docs
    }
}
