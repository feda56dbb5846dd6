/*
 * Stores the chosen link type and shows the Wi-Fi box only for Module.LINK_WIFI.
 */
package fr.braretia.iris

import android.view.View
import android.widget.LinearLayout

internal class BuildModuleLinkListener(private val activity: AdminActivity, private val wifiBox: LinearLayout) : (Int) -> Unit {
    override fun invoke(i: Int) {
        activity.prefs.moduleLink = i
        wifiBox.visibility = if (i == Module.LINK_WIFI) View.VISIBLE else View.GONE
        // The BLE request runs on every link change, whichever type is picked.
        AdminActivity.buildModuleAskBle(activity)
    }
}
