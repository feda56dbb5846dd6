/*
 * SeekBar listener that offsets progress by min, reports the value and shows it as a percentage.
 */
package fr.braretia.iris

import android.widget.SeekBar
import android.widget.TextView

internal class SliderChangeListener(private val min: Int, private val onChange: (Int) -> Unit, private val v: TextView) : SeekBar.OnSeekBarChangeListener {
    /**
     * Progress starts at 0, so min 10 with progress 5 gives 15, shown as "15 %"; user and
     * programmatic changes are treated the same.
     */
    override fun onProgressChanged(s: SeekBar?, p: Int, u: Boolean) { val i = p + min; onChange(i); v.text = "$i %" }
    override fun onStartTrackingTouch(s: SeekBar?) {}
    override fun onStopTrackingTouch(s: SeekBar?) {}
}
