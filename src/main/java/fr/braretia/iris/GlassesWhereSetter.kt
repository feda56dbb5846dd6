package fr.braretia.iris

/** Le choix 0 est enregistré comme 1, tout autre choix comme 0. */
internal class GlassesWhereSetter(private val activity: AdminActivity) : (Int) -> Unit {
    override fun invoke(i: Int) {
        // The stored value inverts the choice index, and no refreshAll follows this change.
        activity.prefs.glassesWhere = if (i == 0) Prefs.GLASSES_GALLERY else Prefs.GLASSES_VIEWER
    }
}
