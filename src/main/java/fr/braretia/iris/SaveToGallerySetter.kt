/*
 * Saves the gallery switch state directly into the saveToGallery preference.
 */
package fr.braretia.iris

internal class SaveToGallerySetter(
    private val activity: AdminActivity,
) : (Boolean) -> Unit {

    override fun invoke(on: Boolean) {
        activity.prefs.saveToGallery = on
    }
}
