/*
 * Stores each value it receives as the glasses fade in seconds.
 */
package fr.braretia.iris

internal class GlassesFadeSecSetter(private val activity: AdminActivity) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        activity.prefs.glassesFadeSec = value
    }
}
