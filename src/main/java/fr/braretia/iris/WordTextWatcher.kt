/*
 * After each edit, writes the field's text into the word slot at index and saves the whole list
 * again.
 */
package fr.braretia.iris

import android.text.Editable
import android.text.TextWatcher

class WordTextWatcher(private val activity: AdminActivity, private val index: Int) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(e: Editable?) {
            val current = activity.prefs.words.toMutableList()
            // An index past the end writes nothing instead of throwing.
            if (index < current.size) { current[index] = (e?.toString() ?: ""); activity.prefs.words = current }
        }
}
