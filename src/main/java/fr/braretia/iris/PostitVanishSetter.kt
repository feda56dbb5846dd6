package fr.braretia.iris

import android.view.View

/** Option 1 turns vanishing on and shows [vs]; any other option hides it. */
internal class PostitVanishSetter(
    private val activity: AdminActivity,
    private val vs: View,
) : Function1<Int, Unit> {
    override fun invoke(value: Int) {
        // Any value other than 1, including 0, turns vanishing off.
        activity.prefs.postitVanish = value == 1
        vs.visibility = if (value == 1) View.VISIBLE else View.GONE
    }
}
