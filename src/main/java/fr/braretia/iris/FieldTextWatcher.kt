/*
 * Hands the finished text to onChange after every edit, or an empty string when the Editable is
 * null; the other two callbacks do nothing.
 */
package fr.braretia.iris

import android.text.Editable
import android.text.TextWatcher

class FieldTextWatcher(private val onChange: (String) -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(e: Editable?) { onChange(e?.toString() ?: "") }
}
