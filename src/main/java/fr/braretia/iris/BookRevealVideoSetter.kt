package fr.braretia.iris

/**
 * Callback that writes each received boolean directly to prefs.revealVideo.
 */
internal class BookRevealVideoSetter(private val activity: AdminActivity) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        activity.prefs.revealVideo = on
    }
}
