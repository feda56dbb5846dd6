/*
 * Adds each discovered printer to found and to the dialog's list, then updates the title count.
 */
package fr.braretia.iris

import android.app.AlertDialog
import android.widget.ArrayAdapter

internal class SearchPrintersFound(private val found: MutableList<Ipp.Found>, private val ad: ArrayAdapter<String>, private val dlg: AlertDialog) : (Ipp.Found) -> Unit {
    override fun invoke(f: Ipp.Found) {
        // The model is appended only when it is non-empty and differs from the name: name "A" and
        // model "B" show "A — B".
        found.add(f); ad.add(f.name + (if (f.model.isNotEmpty() && f.model != f.name) " — ${f.model}" else ""))
        dlg.setTitle(Tr.s("Imprimantes trouvées : ${found.size}"))
    }
}
