/*
 * Starts ActivationActivity when invoked, building the intent from the group layout's context.
 */
package fr.braretia.iris

import android.content.Intent
import android.widget.LinearLayout

internal class AboutOpenActivationAction(private val activity: AdminActivity, private val group: LinearLayout) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(group.context, ActivationActivity::class.java))
    }
}
