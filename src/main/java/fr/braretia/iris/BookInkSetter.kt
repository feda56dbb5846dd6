/*
 * Saves the integer to prefs.bookInk, then asks AdminActivity to refresh the book preview, passing
 * its handler and applyRunnable.
 */
package fr.braretia.iris

import android.os.Handler

internal class BookInkSetter(private val activity: AdminActivity, private val handler: Handler, private val applyRunnable: Runnable) : (Int) -> Unit {
    override fun invoke(value: Int) {
        activity.prefs.bookInk = value
        activity.refreshBookPreview(handler, applyRunnable)
    }
}
