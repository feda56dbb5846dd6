package fr.braretia.iris

@Suppress("NAME_SHADOWING")
internal class BookDaysSetter(private val activity: AdminActivity) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        // The int is stored unchecked; zero or negative values pass through.
        activity.prefs.bookDays = p1
    }
}
