/*
 * Shows success in the status label when the stop result is null; otherwise shows the returned
 * string as a no-response error.
 */
package fr.braretia.iris

import android.widget.TextView

class ModuleStopCallback(private val status: TextView) : (String?) -> Unit {
    override fun invoke(response: String?) {
        if (response == null) {
            AdminActivity.buildModuleStatus(status, true, Tr.s("Connecteur arrêté."))
        } else {
            AdminActivity.buildModuleStatus(status, false, Tr.s("Pas de réponse du connecteur : ") + response)
        }
    }
}
