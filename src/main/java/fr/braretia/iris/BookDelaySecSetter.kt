package fr.braretia.iris

@Suppress("NAME_SHADOWING")
internal class BookDelaySecSetter(private val activity: AdminActivity) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        // Stores the value as given; no range check happens here.
        activity.prefs.bookDelaySec = p1
    }
}
