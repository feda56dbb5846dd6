/*
 * Stores the chosen content value, then rebuilds the example text after the write so the preview
 * matches it.
 */
package fr.braretia.iris

import android.widget.TextView

class ModuleContentSetter(private val activity: AdminActivity, private val example: TextView) : (Int) -> Unit {
    override fun invoke(content: Int) {
        activity.prefs.moduleContent = content
        AdminActivity.buildModuleRefreshExample(activity, example)
    }
}
