/*
 * Stops the connector through Module and reports the outcome in a status label.
 */
package fr.braretia.iris

import android.widget.TextView

class ModuleStopAction(private val activity: AdminActivity, private val status: TextView) : () -> Unit {
    override fun invoke() {
        Module.stop(activity, ModuleStopCallback(status))
    }
}
