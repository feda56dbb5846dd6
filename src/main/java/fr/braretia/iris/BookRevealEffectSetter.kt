package fr.braretia.iris

@Suppress("NAME_SHADOWING")
internal class BookRevealEffectSetter(private val activity: AdminActivity) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        // Writes the flag to prefs and does nothing else afterwards.
        activity.prefs.revealEffect = p1
    }
}
