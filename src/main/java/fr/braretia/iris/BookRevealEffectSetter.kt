package fr.braretia.iris

/**
 * Callback that writes each received boolean directly to prefs.revealEffect.
 */
internal class BookRevealEffectSetter(private val activity: AdminActivity) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        activity.prefs.revealEffect = on
    }
}
