/*
 * Copies the switch's checked state straight into prefs.docFiles.
 */
package fr.braretia.iris

class DocFilesListener(private val activity: AdminActivity) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) { activity.prefs.docFiles = isChecked }
}
