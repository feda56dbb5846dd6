/*
 * Resets espOrder to Card.ESP_DEFAULT, redraws the preview and rows, and then calls changed.
 */
package fr.braretia.iris

import android.widget.LinearLayout
import android.widget.TextView

internal class BuildEspCardResetListener(private val activity: AdminActivity, private val changed: () -> Unit, private val preview: TextView, private val rows: LinearLayout) : () -> Unit {
    override fun invoke() {
        activity.prefs.espOrder = Card.ESP_DEFAULT
        AdminActivity.buildEspCardRefresh(activity, preview, rows)
        // This fires after the refresh, so the views already show the default order.
        changed()
    }
}
