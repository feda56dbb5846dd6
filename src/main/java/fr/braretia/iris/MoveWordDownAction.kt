/*
 * Swaps the word at index with the one after it and saves the list; the last index, or any index
 * beyond it, changes nothing.
 */
package fr.braretia.iris

class MoveWordDownAction(private val activity: AdminActivity, private val index: Int) : () -> Unit {
    override fun invoke() {
            val current = activity.prefs.words.toMutableList()
            if (index < current.size - 1) {
                java.util.Collections.swap(current, index, index + 1)
                activity.prefs.words = current
            }
        }
}
