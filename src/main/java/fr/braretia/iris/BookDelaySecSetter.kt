/*
 * Callback that writes each received integer directly to prefs.bookDelaySec.
 */
package fr.braretia.iris

internal class BookDelaySecSetter(private val activity: AdminActivity) : (Int) -> Unit {
    override fun invoke(value: Int) {
        activity.prefs.bookDelaySec = value
    }
}
