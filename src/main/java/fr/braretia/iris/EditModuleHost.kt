/*
 * Shows a single-line text dialog prefilled with the stored connector host; OK saves the typed
 * text as-is, even when empty, and Cancel closes without saving.
 */
package fr.braretia.iris

import android.app.AlertDialog
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class EditModuleHost(private val layout: LinearLayout, private val activity: AdminActivity, private val host: TextView) : () -> Unit {
    override fun invoke() {
        val input = EditText(layout.context)
        input.setText(activity.prefs.moduleHost)
        input.setSingleLine()
        AlertDialog.Builder(activity).setTitle(Tr.s("Adresse du connecteur")).setView(input)
            .setPositiveButton(Tr.s("OK")) { _, _ ->
                activity.prefs.moduleHost = input.text.toString()
                // The label refresh is given the activity, not the typed text, so the new host is
                // saved before the refresh runs.
                AdminActivity.buildModuleRefreshHost(host, activity)
            }.setNegativeButton(Tr.s("Annuler"), null).show()
    }
}
