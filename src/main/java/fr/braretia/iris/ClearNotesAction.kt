/*
 * Sets the stored last word to null, then shows a short toast saying the notes now show nothing.
 */
package fr.braretia.iris

import android.widget.LinearLayout
import android.widget.Toast

class ClearNotesAction(private val activity: AdminActivity, private val sectionCard: LinearLayout) : () -> Unit {
    override fun invoke() {
            activity.prefs.lastWord = null
            Toast.makeText(sectionCard.context,
                Tr.s("Les notes ne montrent plus rien."), Toast.LENGTH_SHORT).show()
        }
}
