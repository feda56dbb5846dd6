/*
 * Looks for the connector without blocking the UI. It first shows a pending status, then runs
 * Module.find on a new thread and posts the result back to the UI thread. There it either saves
 * the host and shows success, or shows a failure message.
 */
package fr.braretia.iris

import android.widget.TextView

internal class BuildModuleSearchAction(private val st: TextView, private val activity: AdminActivity, private val host: TextView) : () -> Unit {
    override fun invoke() {
        AdminActivity.buildModuleStatus(st, true, Tr.s("Recherche du connecteur\u2026"))
        // Module.find runs off the UI thread, and its result is handled inside runOnUiThread
        // because views are updated there.
        Thread {
            val h = Module.find(activity.applicationContext)
            activity.runOnUiThread {
                if (h != null) {
                    // The host is saved before the refresh so that the host field reads the new
                    // value.
                    activity.prefs.moduleHost = h
                    AdminActivity.buildModuleRefreshHost(host, activity)
                    // A null result keeps the previously stored moduleHost.
                    AdminActivity.buildModuleStatus(st, true, Tr.s("Connecteur trouv\u00e9."))
                } else AdminActivity.buildModuleStatus(st, false, Tr.s("Connecteur introuvable. Le t\u00e9l\u00e9phone est-il connect\u00e9 au r\u00e9seau \u00ab Imael-Vision \u00bb ?"))
            }
        }.start()
    }
}
