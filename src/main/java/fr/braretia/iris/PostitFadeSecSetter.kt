/*
 * Stores each value it receives as the post-it fade in seconds.
 */
package fr.braretia.iris

internal class PostitFadeSecSetter(private val activity: AdminActivity) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        activity.prefs.postitFadeSec = value
    }
}
