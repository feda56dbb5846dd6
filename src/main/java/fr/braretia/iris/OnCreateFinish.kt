package fr.braretia.iris

private class OnCreateFinish(private val activity: AdminActivity) : () -> Unit {
    /**
     * Closes the admin screen when invoked.
     */
    override fun invoke() { activity.finish() }
}
