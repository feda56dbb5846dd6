/*
 * Forwards each found pocket result to AdminActivity.searchPocketAdd, along with the shared list
 * and adapter.
 */
package fr.braretia.iris

import android.widget.ArrayAdapter

internal class SearchPocketAdd(private val found: ArrayList<Pocket.Found>, private val ad: ArrayAdapter<String>) : (Pocket.Found) -> Unit {
    override fun invoke(it: Pocket.Found) { AdminActivity.searchPocketAdd(found, ad, it) }
}
