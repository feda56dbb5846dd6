/*
 * Launches WelcomeActivity through the admin activity, using the group layout's context for the
 * intent.
 */
package fr.braretia.iris

import android.content.Intent
import android.widget.LinearLayout

/** Ouvre l'écran d'accueil en mode « à propos ». */
internal class AboutOpenWelcomeAction(private val activity: AdminActivity, private val group: LinearLayout) : () -> Unit {
    override fun invoke() {
        // The boolean extra is read by key, so its name "about" must match exactly on the
        // receiving side.
        activity.startActivity(Intent(group.context, WelcomeActivity::class.java).putExtra("about", true))
    }
}
