/*
 * Stores each value it receives as the post-it placement preference.
 */
package fr.braretia.iris

internal class PostitWhereSetter(private val activity: AdminActivity) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        activity.prefs.postitWhere = value
    }
}
