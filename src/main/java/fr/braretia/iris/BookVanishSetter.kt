package fr.braretia.iris

import android.view.View

/** Enregistre l'option et affiche ou masque le réglage de durée associé. */
@Suppress("NAME_SHADOWING")
internal class BookVanishSetter(private val activity: AdminActivity, private val sp: View) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        activity.prefs.bookVanish = p1
        // GONE rather than INVISIBLE, so the hidden duration setting takes no layout space.
        sp.visibility = if (p1) View.VISIBLE else View.GONE
    }
}
