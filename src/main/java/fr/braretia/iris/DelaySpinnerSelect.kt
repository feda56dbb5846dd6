/*
 * Turns a spinner position into its delay from d and forwards that delay to onSel.
 */
package fr.braretia.iris

internal class DelaySpinnerSelect(private val onSel: (Int) -> Unit, private val d: List<Int>) : (Int) -> Unit {
    override fun invoke(i: Int) { onSel(d[i]) }
}
