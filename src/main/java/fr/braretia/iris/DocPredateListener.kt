/*
 * Saves the predate switch state and shows the hours row only while it is checked; GONE frees its
 * layout space.
 */
package fr.braretia.iris

import android.view.View
import android.widget.LinearLayout

class DocPredateListener(private val activity: AdminActivity, private val hours: LinearLayout) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) { activity.prefs.docPredate = isChecked; hours.visibility = if (isChecked) View.VISIBLE else View.GONE }
}
