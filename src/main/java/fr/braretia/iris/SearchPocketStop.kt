package fr.braretia.iris

private object SearchPocketStop : () -> Unit {
    /**
     * The stop callback does nothing; one shared instance suffices since it holds no state.
     */
    override fun invoke() {}
}
