/*
 * Stores the repeat count, then rebuilds the example text so the preview matches the new number of
 * repeats.
 */
package fr.braretia.iris

import android.widget.TextView

class ModuleRepeatSetter(private val activity: AdminActivity, private val example: TextView) : (Int) -> Unit {
    override fun invoke(repeat: Int) {
        activity.prefs.moduleRepeat = repeat
        AdminActivity.buildModuleRefreshExample(activity, example)
    }
}
