package fr.braretia.iris

internal class AdminActivityBuildPrint1_8(
    private val activity: AdminActivity,
) : (Int) -> Unit {

    override fun invoke(index: Int) {
        // The scale is saved as a list index, not as a size value.
        activity.prefs.printTextScale = index
    }
}
