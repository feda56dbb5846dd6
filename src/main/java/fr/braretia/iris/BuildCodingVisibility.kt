/*
 * Shows or hides two option blocks from the saved modes, so call it after wordMode or espMode
 * changes.
 */
package fr.braretia.iris

import android.view.View
import android.widget.LinearLayout

internal class BuildCodingVisibility(private val cardOnly: LinearLayout, private val activity: AdminActivity, private val espOnly: LinearLayout) : () -> Unit {
    override fun invoke() {
        // Hidden in word or ESP mode, visible otherwise.
        cardOnly.visibility = if (activity.prefs.wordMode) View.GONE else if (activity.prefs.espMode) View.GONE else View.VISIBLE
        espOnly.visibility = if (activity.prefs.espMode) View.VISIBLE else View.GONE
    }
}
