/*
 * Saves the short duration in milliseconds, then rebuilds the example text so its preview uses the
 * new value.
 */
package fr.braretia.iris

import android.widget.TextView

class ModuleShortMsSetter(private val activity: AdminActivity, private val example: TextView) : (Int) -> Unit {
    override fun invoke(value: Int) {
        activity.prefs.moduleShortMs = value
        AdminActivity.buildModuleRefreshExample(activity, example)
    }
}
