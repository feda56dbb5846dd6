/*
 * Stores a picked integer as the antenna preference, without redrawing anything.
 */
package fr.braretia.iris

class  ModuleAntennaSetter(private val activity: AdminActivity) : (Int) -> Unit {
    override fun invoke(value: Int) {
        activity.prefs.moduleAntenna = value
    }
}
