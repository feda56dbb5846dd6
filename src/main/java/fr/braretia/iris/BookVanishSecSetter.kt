package fr.braretia.iris

/**
 * Callback that writes each received integer directly to prefs.bookVanishSec.
 */
internal class BookVanishSecSetter(private val activity: AdminActivity) : (Int) -> Unit {
    override fun invoke(value: Int) {
        activity.prefs.bookVanishSec = value
    }
}
