/*
 * Stores each value it receives as the post-it size preference.
 */
package fr.braretia.iris

internal class PostitSizeSetter(private val activity: AdminActivity) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        activity.prefs.postitSize = value
    }
}
