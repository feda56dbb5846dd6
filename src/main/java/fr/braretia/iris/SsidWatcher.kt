/*
 * Copies an edited text field into the SSID list preference after each edit, then redraws the SSID
 * preview.
 */
package fr.braretia.iris

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

class SsidWatcher(private val activity: AdminActivity, private val ssidPrev: TextView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

    override fun afterTextChanged(e: Editable?) {
        val slots = e?.toString() ?: ""
        // The text is split on newlines, so null or empty text gives one empty entry, and blank
        // lines stay as empty entries.
        activity.prefs.moduleSsids = slots.split('\n')
        AdminActivity.buildModuleRefreshSsid(activity, ssidPrev)
    }
}
