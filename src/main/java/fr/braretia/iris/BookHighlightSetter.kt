/*
 * Saves the boolean to prefs.bookHighlight, then asks AdminActivity to refresh the book preview,
 * passing its handler and applyRunnable.
 */
package fr.braretia.iris

import android.os.Handler

internal class BookHighlightSetter(private val activity: AdminActivity, private val handler: Handler, private val applyRunnable: Runnable) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        activity.prefs.bookHighlight = on
        activity.refreshBookPreview(handler, applyRunnable)
    }
}
