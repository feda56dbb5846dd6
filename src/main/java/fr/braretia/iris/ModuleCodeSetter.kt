/*
 * Saves the chosen code to the prefs, then rebuilds the example text so it reflects the change.
 */
package fr.braretia.iris

import android.widget.TextView

class ModuleCodeSetter(private val activity: AdminActivity, private val example: TextView) : (Int) -> Unit {
    override fun invoke(code: Int) {
        activity.prefs.moduleCode = code
        AdminActivity.buildModuleRefreshExample(activity, example)
    }
}
