/*
 * Stores the group gap in milliseconds, then refreshes the example text after the write so it
 * matches the new value.
 */
package fr.braretia.iris

import android.widget.TextView

class ModuleGroupGapMsSetter(private val activity: AdminActivity, private val example: TextView)
        : (Int) -> Unit {
    override fun invoke(value: Int) {
        activity.prefs.moduleGroupGapMs = value
        AdminActivity.buildModuleRefreshExample(activity, example)
    }
}
