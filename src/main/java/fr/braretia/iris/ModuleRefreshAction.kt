/*
 * Redraws three module previews (the example text, the suit box and the SSID preview) in that
 * order, without changing any stored preference.
 */
package fr.braretia.iris

import android.widget.LinearLayout
import android.widget.TextView

class ModuleRefreshAction(private val activity: AdminActivity, private val example: TextView,
        private val suitBox: LinearLayout, private val ssidPrev: TextView) : () -> Unit {
    override fun invoke() {
        AdminActivity.buildModuleRefreshExample(activity, example)
        AdminActivity.buildModuleRefreshSuitBox(suitBox, activity)
        AdminActivity.buildModuleRefreshSsid(activity, ssidPrev)
    }
}
