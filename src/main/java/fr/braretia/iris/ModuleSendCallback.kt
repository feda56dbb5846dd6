/*
 * Maps a send result to the status label: null means success and shows the demo card's words, and
 * any other string is shown as a failure.
 */
package fr.braretia.iris

import android.widget.TextView

class  ModuleSendCallback(private val activity: AdminActivity, private val status: TextView) : (String?) -> Unit {
    override fun invoke(response: String?) {
        if (response == null) {
            AdminActivity.buildModuleStatus(status, true, Tr.s("Envoyé : ") + activity.demoCard().words)
        } else {
            AdminActivity.buildModuleStatus(status, false, Tr.s("Pas de réponse du connecteur : ") + response)
        }
    }
}
