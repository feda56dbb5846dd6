/*
 * Deletes the word at index and saves the list; an index past the end changes nothing.
 */
package fr.braretia.iris

class RemoveWordAction(private val activity: AdminActivity, private val index: Int) : () -> Unit {
    override fun invoke() {
            val current = activity.prefs.words.toMutableList()
            if (index < current.size) { current.removeAt(index); activity.prefs.words = current }
        }
}
