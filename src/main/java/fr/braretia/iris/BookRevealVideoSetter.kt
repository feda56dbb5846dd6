package fr.braretia.iris

@Suppress("NAME_SHADOWING")
internal class BookRevealVideoSetter(private val activity: AdminActivity) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        // Only persists the flag; nothing on screen is updated here.
        activity.prefs.revealVideo = p1
    }
}
