package fr.braretia.iris

/**
 * Callback that writes each received boolean directly to prefs.revealSheet.
 */
internal class BookRevealSheetSetter(private val activity: AdminActivity) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        activity.prefs.revealSheet = on
    }
}
