package fr.braretia.iris

// Suite vide : rien à faire après la demande d'overlay.
internal object PrintEnabledOverlayDone : () -> Unit {
    /**
     * It holds no state, so one instance serves every overlay request.
     */
    override fun invoke() {}
}
