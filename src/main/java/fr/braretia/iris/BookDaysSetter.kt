/*
 * Callback that writes each received integer directly to prefs.bookDays.
 */
package fr.braretia.iris

internal class BookDaysSetter(private val activity: AdminActivity) : (Int) -> Unit {
    override fun invoke(value: Int) {
        activity.prefs.bookDays = value
    }
}
