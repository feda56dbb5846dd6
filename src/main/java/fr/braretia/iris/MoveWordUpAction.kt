/*
 * Swaps the word at index with the one before it and saves the list; index 0 is left alone because
 * nothing comes before it.
 */
package fr.braretia.iris

class MoveWordUpAction(private val activity: AdminActivity, private val index: Int) : () -> Unit {
    override fun invoke() {
            if (index > 0) {
                val current = activity.prefs.words.toMutableList()
                java.util.Collections.swap(current, index, index - 1)
                activity.prefs.words = current
            }
        }
}
