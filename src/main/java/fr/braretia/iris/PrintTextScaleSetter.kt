/*
 * Stores the picked option index unchanged as the print text scale.
 */
package fr.braretia.iris

internal class PrintTextScaleSetter(
    private val activity: AdminActivity,
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        activity.prefs.printTextScale = index
    }
}
