package fr.braretia.iris

private class SetContactFacebook(private val activity: AdminActivity) : (String) -> Unit {
    override fun invoke(it: String) {
        // Whatever the field holds, an empty string included, becomes the stored value.
        activity.prefs.contactFacebook = it
    }
}
