/*
 * Saves the suit-first checkbox state, then rebuilds the example text after the write so the
 * preview matches it.
 */
package fr.braretia.iris

import android.widget.TextView

class  ModuleSuitFirstSetter(private val activity: AdminActivity, private val example: TextView) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        activity.prefs.moduleSuitFirst = checked
        AdminActivity.buildModuleRefreshExample(activity, example)
    }
}
