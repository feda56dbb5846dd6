package fr.braretia.iris

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Écrans d'aide et d'autorisations, et les ressources qu'ils lisent. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Test fun helpListsItsFourVideosAndPlaysOne() {
        val a = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        val titles = texts(a.window.decorView)
        for (v in HelpActivity.VIDEOS) assertTrue(v.title, v.title in titles)
        // the row's parent card is what takes the tap
        rowOf(a.window.decorView, HelpActivity.VIDEOS[1].title)!!.performClick()
        assertTrue(find(a.window.decorView) { it is VideoView } != null)
    }

    @Test fun permissionsShowWhatIsMissingAndWhatIsGranted() {
        val app = RuntimeEnvironment.getApplication()
        // Environment.isExternalStorageManager needs a shared storage and the app's uid
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app.packageManager).setPackagesForUid(android.os.Process.myUid(), app.packageName)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val a = Robolectric.buildActivity(PermissionsActivity::class.java).setup().get()
        val t = texts(a.window.decorView)
        assertTrue("Appareil photo  (déjà accordée)" in t)
        assertTrue("Photos et vidéos" in t)          // not granted: no "déjà accordée"
        assertTrue("Notifications" in t)
    }

    /** Every field of the committed R.java names a resource of the same id in the APK. */
    @Test fun committedIdsMatchResourceApk() {
        val res = RuntimeEnvironment.getApplication().resources
        for (type in R::class.java.declaredClasses) for (f in type.declaredFields) {
            assertEquals("R.${type.simpleName}.${f.name}", f.getInt(null),
                res.getIdentifier(f.name, type.simpleName, "fr.braretia.iris"))
        }
    }

    companion object {
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }

        fun find(v: View, test: (View) -> Boolean): View? {
            if (test(v)) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), test)?.let { return it }
            return null
        }

        /** The nearest clickable ancestor of the view that shows [text]. */
        fun rowOf(root: View, text: String): View? {
            var v: View? = find(root) { it is TextView && it.text.toString() == text }
            while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
            return v
        }
    }
}
