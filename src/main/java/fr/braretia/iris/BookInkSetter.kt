package fr.braretia.iris

import android.os.Handler

@Suppress("NAME_SHADOWING")
internal class BookInkSetter(private val activity: AdminActivity, private val handler: Handler, private val applyRunnable: Runnable) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        activity.prefs.bookInk = p1
        // Stored before refreshing, so the refresh runs with the new ink value.
        activity.refreshBookPreview(handler, applyRunnable)
    }
}
