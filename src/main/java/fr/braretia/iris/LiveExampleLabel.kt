package fr.braretia.iris

/** Exemple vivant : le code d'une carte selon la clé et l'ordre courants, puis ses mots et son glyphe. */
internal class LiveExampleLabel(private val order: IntArray, private val activity: AdminActivity) : (Card) -> CharSequence {
    /**
     * The code depends on key order and valueFirst, so rebuild the label when either one changes.
     */
    override fun invoke(c: Card): CharSequence =
        Card.exampleCode(c, order, activity.prefs.valueFirst) + "  →  " + c.words + "  (" + activity.glyph(c.shortName) + ")"
}
