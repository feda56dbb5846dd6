package fr.braretia.iris

// Suite vide : rien à faire après la demande d'overlay.
internal object PrinterOverlayDone : () -> Unit {
    /**
     * This is the same empty follow-up as for the print switch, kept as its own object.
     */
    override fun invoke() {}
}
