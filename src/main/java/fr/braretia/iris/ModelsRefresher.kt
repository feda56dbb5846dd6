/*
 * No-argument callback that rebuilds the models list through refreshModels with its captured
 * layout, activity and card.
 */
package fr.braretia.iris

import android.widget.LinearLayout

internal class ModelsRefresher(
    private val models: LinearLayout,
    private val activity: AdminActivity,
    private val sectionCard: LinearLayout,
) : Function0<Unit> {
    override fun invoke() {
        refreshModels(models, activity, sectionCard)
    }
}
