/*
 * When invoked, calls AdminActivity.openBookSource with layout b and the source key "gallery".
 */
package fr.braretia.iris

import android.widget.LinearLayout

internal class BookGalleryAction(private val activity: AdminActivity, private val b: LinearLayout) : () -> Unit {
    override fun invoke() {
        activity.openBookSource(b, "gallery")
    }
}
