/*
 * SeekBar listener that offsets progress by min, reports the value and shows it with a unit
 * suffix.
 */
package fr.braretia.iris

import android.widget.SeekBar
import android.widget.TextView

internal class SliderIntChangeListener(private val min: Int, private val onChange: (Int) -> Unit, private val v: TextView, private val unit: String) : SeekBar.OnSeekBarChangeListener {
    /**
     * The unit is appended with no space added: min 1, progress 3 and unit " s" show "4 s"; user
     * and programmatic changes are treated the same.
     */
    override fun onProgressChanged(s: SeekBar?, p: Int, u: Boolean) { val i = p + min; onChange(i); v.text = "$i$unit" }
    override fun onStartTrackingTouch(s: SeekBar?) {}
    override fun onStopTrackingTouch(s: SeekBar?) {}
}
