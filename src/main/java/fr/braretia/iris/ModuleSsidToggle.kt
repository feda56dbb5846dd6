/*
 * Saves the SSID checkbox state and shows the SSID settings box only while it is checked;
 * otherwise the box is removed from layout.
 */
package fr.braretia.iris

import android.view.View
import android.widget.LinearLayout

class ModuleSsidToggle(private val activity: AdminActivity, private val ssidBox: LinearLayout) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        activity.prefs.moduleSsid = checked
        ssidBox.visibility = if (checked) View.VISIBLE else View.GONE
    }
}
