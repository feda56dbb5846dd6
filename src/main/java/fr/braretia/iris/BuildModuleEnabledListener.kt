/*
 * Stores moduleEnabled and shows or hides the module box to match it.
 */
package fr.braretia.iris

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class BuildModuleEnabledListener(private val activity: AdminActivity, private val box: LinearLayout, private val moreRef: Ref.ObjectRef<View?>) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) {
        activity.prefs.moduleEnabled = v
        box.visibility = if (v) View.VISIBLE else View.GONE
        // The optional extra view copies the box's visibility and is left alone while the ref
        // holds null.
        if (moreRef.element != null) moreRef.element!!.visibility = box.visibility
        // The BLE request runs only when the module is switched on.
        if (v) AdminActivity.buildModuleAskBle(activity)
    }
}
