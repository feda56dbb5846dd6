/*
 * Opens the help screen, using the section card's context to launch it.
 */
package fr.braretia.iris

import android.widget.LinearLayout

internal class BuildHelpOpenListener(private val sectionCard: LinearLayout) : () -> Unit {
    override fun invoke() {
        HelpActivity.open(sectionCard.context)
    }
}
