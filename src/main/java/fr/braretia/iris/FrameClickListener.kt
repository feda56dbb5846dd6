/*
 * Click listener that forwards its stored arguments, plus the clicked view, to
 * AdminActivity.clickFrame.
 */
package fr.braretia.iris

import android.graphics.Bitmap
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import java.io.File

/**
 * options and bitmaps are kept by reference, so clickFrame sees later changes to those
 * collections; a bitmaps entry may map a file to null.
 */
internal class FrameClickListener(private val activity: AdminActivity, private val index: Int, private val changeBtn: LinearLayout, private val strip: LinearLayout, private val options: ArrayList<Pair<String, File>>, private val bitmaps: HashMap<File, Bitmap?>, private val selectedLabel: LinearLayout, private val handler: Handler, private val applyRunnable: Runnable) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.clickFrame(index, changeBtn, strip, options, bitmaps, selectedLabel, handler, applyRunnable, v)
    }
}
