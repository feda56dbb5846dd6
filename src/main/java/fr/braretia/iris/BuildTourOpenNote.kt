/*
 * Opens NoteActivity for entry i, building the intent from the layout's context.
 */
package fr.braretia.iris

import android.widget.LinearLayout

internal class BuildTourOpenNote(private val activity: AdminActivity, private val layout: LinearLayout, val i: Int) : () -> Unit {
    override fun invoke() { activity.startActivity(NoteActivity.intent(layout.context, i)) }
}
