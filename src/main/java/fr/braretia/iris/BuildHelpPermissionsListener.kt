package fr.braretia.iris

import android.content.Intent
import android.widget.LinearLayout

internal class BuildHelpPermissionsListener(private val activity: AdminActivity, private val thisApply: LinearLayout) : () -> Unit {
    override fun invoke() {
        // The activity starts the screen, and the layout only supplies the intent's context.
        activity.startActivity(Intent(thisApply.getContext(), PermissionsActivity::class.java))
    }
}
