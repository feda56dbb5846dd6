/*
 * After each edit, saves the folder name field into prefs.docFolderName, storing an empty string
 * when the Editable is null.
 */
package fr.braretia.iris

import android.text.Editable
import android.text.TextWatcher

class DocFolderNameWatcher(private val activity: AdminActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(e: Editable?) { activity.prefs.docFolderName = e?.toString() ?: "" }
}
