/*
 * Starts PermissionsActivity from the admin activity.
 */
package fr.braretia.iris

import android.content.Intent
import android.widget.LinearLayout

internal class BuildHelpPermissionsListener(private val activity: AdminActivity, private val sectionCard: LinearLayout) : () -> Unit {
    override fun invoke() {
        // The intent is built with the section card's context, but it is launched through the
        // activity.
        activity.startActivity(Intent(sectionCard.context, PermissionsActivity::class.java))
    }
}
