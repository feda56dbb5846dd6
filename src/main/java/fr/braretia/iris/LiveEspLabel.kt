package fr.braretia.iris

/** Libellé d'une rangée vivante : sa carte ESP selon la clé courante. */
internal class LiveEspLabel(private val eo: IntArray) : (Int) -> CharSequence {
    override fun invoke(r: Int): CharSequence {
        // r counts from 1, so eo needs at least r entries or the read goes out of bounds.
        val c = Card.esp(eo[r - 1])
        return "$r x x  →  ${c.shortName}  ${c.words}"
    }
}
