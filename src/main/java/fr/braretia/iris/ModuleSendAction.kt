/*
 * Sends the activity's demo card through Module, and ModuleSendCallback reports the outcome in a
 * status label.
 */
package fr.braretia.iris

import android.widget.LinearLayout
import android.widget.TextView

class ModuleSendAction(private val activity: AdminActivity, private val layout: LinearLayout, private val status: TextView) : () -> Unit {
    override fun invoke() {
        // Link 0 goes through Bluetooth, which needs its permissions first
        if (activity.prefs.moduleLink == Module.LINK_BLE && !ModuleBle.hasPermissions(layout.context)) {
            AdminActivity.buildModuleAskBle(activity)
            // Nothing is sent on this call; a send runs only on a later call once the permissions
            // are present.
            return
        }
        AdminActivity.buildModuleStatus(status, true, Tr.s("Envoi…"))
        Module.send(activity, activity.demoCard(), ModuleSendCallback(activity, status))
    }
}
