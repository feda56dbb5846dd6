/*
 * Stores the picked option index unchanged as the print trigger setting.
 */
package fr.braretia.iris

internal class PrintTriggerSetter(
    private val activity: AdminActivity,
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        activity.prefs.printTrigger = index
    }
}
