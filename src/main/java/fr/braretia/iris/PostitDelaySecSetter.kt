/*
 * Stores each value it receives as the post-it delay in seconds.
 */
package fr.braretia.iris

internal class PostitDelaySecSetter(private val activity: AdminActivity) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        activity.prefs.postitDelaySec = value
    }
}
