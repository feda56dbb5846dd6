package fr.braretia.iris

import android.view.View

/** Enregistre l'option et affiche ou masque le réglage de durée associé. */
internal class BookVanishSetter(private val activity: AdminActivity, private val sp: View) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        activity.prefs.bookVanish = on
        // GONE rather than INVISIBLE, so the hidden duration setting takes no layout space.
        sp.visibility = if (on) View.VISIBLE else View.GONE
    }
}
