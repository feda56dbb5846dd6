package fr.braretia.iris

// Rang (à partir de 1) suivi du symbole de la couleur placée à ce rang.
internal class SuitRankLabel(
    private val order: IntArray,
) : (Int) -> CharSequence {

    /**
     * For example, rank 2 with order[1] = 3 shows SYMBOLS[2], and the trailing selector asks for
     * the text form of the symbol.
     */
    override fun invoke(rank: Int): CharSequence =
        "$rank = ${Card.SYMBOLS[order[rank - 1] - 1]}\uFE0E"
}
