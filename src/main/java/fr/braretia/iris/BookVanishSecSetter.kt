package fr.braretia.iris

@Suppress("NAME_SHADOWING")
internal class BookVanishSecSetter(private val activity: AdminActivity) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        // Only persists the value; unlike the ink setter, no preview refresh follows.
        activity.prefs.bookVanishSec = p1
    }
}
