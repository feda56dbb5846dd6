package fr.braretia.iris

@Suppress("NAME_SHADOWING")
internal class BookRevealSheetSetter(private val activity: AdminActivity) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        // Writes straight to prefs; no view is refreshed after the change.
        activity.prefs.revealSheet = p1
    }
}
