/*
 * Stores each value it receives as the text scale preference.
 */
package fr.braretia.iris

internal class TextScaleSetter(private val activity: AdminActivity) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        activity.prefs.textScale = value
    }
}
