package fr.braretia.iris

import android.os.Handler

@Suppress("NAME_SHADOWING")
internal class BookHighlightSetter(private val activity: AdminActivity, private val handler: Handler, private val applyRunnable: Runnable) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        activity.prefs.bookHighlight = p1
        // Same order as the ink setter: save first, then refresh the preview.
        activity.refreshBookPreview(handler, applyRunnable)
    }
}
