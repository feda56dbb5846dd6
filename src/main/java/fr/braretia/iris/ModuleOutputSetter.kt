/*
 * Sets or clears this setter's bit in the stored output mask and keeps the other bits; with bit 4
 * and mask 6, unchecking gives 2.
 */
package fr.braretia.iris

class ModuleOutputSetter(private val activity: AdminActivity, private val bit: Int) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        with (activity.prefs) {
            moduleOutputs = if (checked) (moduleOutputs or bit) else (moduleOutputs and bit.inv())
        }
    }
}
