/*
 * Tests turning a photo of a post-it into a saved model through PostItImportActivity. The import
 * is reached from the settings buttons, from the camera permission flow, and from
 * TestPrefsReceiver. photo() draws a plain table picture, with a tilted yellow note when asked,
 * and saves it as a PNG in the cache. status() drains the main looper until the import thread
 * replaces its "Recherche du post-it" message. Tests check the result text, PostItModels' list and
 * the model id chosen in Prefs. The receiver tests also show that its settings and imports are
 * ignored while Prefs.testAdb is off.
 */
package fr.braretia.iris

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import fr.braretia.iris.ScreensTest.Companion.find
import fr.braretia.iris.ScreensTest.Companion.texts
import java.io.File

/** Import d'un vrai post-it comme modèle, et le récepteur des tests automatisés. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PostItImportTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A grey-brown table, with a tilted yellow post-it written in dark ink when [postit]. */
    private fun photo(postit: Boolean): File {
        // 480 × 360 canvas, filled with the grey-brown table colour.
        val b = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        c.drawColor(Color.rgb(122, 112, 102))
        if (postit) {
            // Rotates the canvas 8° about its centre (240, 180), so the note and both ink lines
            // are drawn tilted.
            c.rotate(8f, 240f, 180f)
            // A 160 × 160 yellow square centred on the canvas.
            c.drawRect(170f, 100f, 330f, 260f, Paint().apply { color = Color.rgb(250, 226, 90) })
            val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(25, 25, 35); strokeWidth = 6f }
            c.drawLine(195f, 160f, 300f, 150f, ink)
            c.drawLine(200f, 200f, 280f, 210f, ink)
        }
        // The file name includes postit, so the two variants get separate files; PNG is lossless,
        // so the pixels are kept exactly.
        return File(app.cacheDir, "table_$postit.png").apply { outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** Runs the main looper until the import thread has said something other than "searching". */
    private fun status(a: Activity): List<String> {
        // 30 s deadline; if it passes, the current texts are returned and the caller's assertion
        // fails with them.
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val t = texts(a.window.decorView)
            // Returns as soon as no text starts with the searching message.
            if (t.none { it.startsWith("Recherche du post-it") }) return t
            Thread.sleep(20)
        }
        return texts(a.window.decorView)
    }

    @Test fun galleryImportOfAPostItAddsASelectedModel() {
        val admin = Robolectric.buildActivity(AdminActivity::class.java).setup()
        val screen = admin.get().window.decorView
        // The camera button starts the import with the extra source = "camera".
        find(screen) { it.hasOnClickListeners() && texts(it) == listOf("Importer avec l'appareil photo") }!!.performClick()
        assertEquals("camera", shadowOf(admin.get()).nextStartedActivityForResult.intent.getStringExtra("source"))
        find(screen) { it.hasOnClickListeners() && texts(it) == listOf("Importer depuis la galerie") }!!.performClick()
        val start = shadowOf(admin.get()).nextStartedActivityForResult.intent
        assertEquals(PostItImportActivity::class.java.name, start.component!!.className)
        // Counted before the import, so the expected name is "Post-it N+1"; with two models
        // already saved it becomes "Post-it 3".
        val before = PostItModels.list().size
        val a = Robolectric.buildActivity(PostItImportActivity::class.java, start).setup().get()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Delivers the picker's result with a file URI for the photo that has the note.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo(true))))
        val name = "Post-it ${before + 1}"
        // status(a) runs twice: once for the failure message, and once for the check, which
        // returns at once since the search is over.
        assertTrue(status(a).toString(), "Modèle enregistré et choisi : $name" in status(a))
        val m = PostItModels.list().last()
        assertEquals(name, m.name)
        // The new model is also the one chosen in Prefs.
        assertEquals(m.id, Prefs(app).postitModel)
        // the unfolded model is the note itself: yellow in the middle
        val px = PostItModels.load(m.id)!!.getPixel(PostItModels.SIZE / 2, PostItModels.SIZE / 2)
        // The centre pixel must stay close to the drawn yellow (250, 226, 90): red > 200, green >
        // 180, blue < 140.
        assertTrue(Color.red(px) > 200 && Color.green(px) > 180 && Color.blue(px) < 140)
        // back in the settings, the list shows it
        admin.pause().resume()
        assertTrue(name in texts(screen))
    }

    @Test fun cameraImportAsksForTheCameraAndFallsBackToTheGalleryWhenRefused() {
        // Empties FileProvider's private static cache by reflection, holding the same lock object,
        // so no entry cached by an earlier test in this JVM is reused.
        val f = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
        f.isAccessible = true
        synchronized(f.get(null)) { (f.get(null) as java.util.HashMap<*, *>).clear() }
        val i = Intent(app, PostItImportActivity::class.java).putExtra("source", "camera")
        val refused = Robolectric.buildActivity(PostItImportActivity::class.java, i).setup().get()
        val ask = shadowOf(refused).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), ask.requestedPermissions.toList())
        // Refusing the camera permission opens the gallery picker instead.
        refused.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(refused).nextStartedActivityForResult.intent.action)

        // With the permission granted, a new import goes straight to ACTION_IMAGE_CAPTURE.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val a = Robolectric.buildActivity(PostItImportActivity::class.java, i).setup().get()
        val cam = shadowOf(a).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.action)
        // the camera app writes its photo where it was told to
        val out = cam.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Writes the photo under cacheDir using the output URI's last path segment, where the
        // activity is expected to read it.
        photo(true).copyTo(File(app.cacheDir, out.lastPathSegment!!))
        // RESULT_OK with no data, since the photo is already in the output file.
        shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, null)
        assertTrue(status(a).any { it.startsWith("Modèle enregistré et choisi") })
    }

    @Test fun testReceiverImportsAFileWithNoStepAndSaysWhenNoPostItIsThere() {
        Prefs(app).testAdb = true
        // A file with no note, passed by path; the receiver starts the import activity itself.
        TestPrefsReceiver().onReceive(app, Intent().putExtra("importPostit", photo(false).absolutePath))
        val i = shadowOf(app).nextStartedActivity
        assertEquals(PostItImportActivity::class.java.name, i.component!!.className)
        val before = PostItModels.list().size
        val a = Robolectric.buildActivity(PostItImportActivity::class.java, i).setup().get()
        assertTrue("Aucun post-it trouvé sur cette image." in status(a))
        // No model is added and none is chosen.
        assertEquals(before, PostItModels.list().size)
        assertEquals("", Prefs(app).postitModel)
    }

    @Test fun testReceiverWritesSettingsOnlyWithTheTestOptionOn() {
        // Both intents are sent while testAdb is off: the settings change and the import are
        // ignored, and no activity starts.
        val set = Intent().putExtra("valueFirst", true).putExtra("postitSize", 30)
        TestPrefsReceiver().onReceive(app, set)
        TestPrefsReceiver().onReceive(app, Intent().putExtra("importPostit", "/x.png"))
        assertFalse(Prefs(app).valueFirst)
        assertNull(shadowOf(app).nextStartedActivity)
        Prefs(app).testAdb = true
        TestPrefsReceiver().onReceive(app, set)
        assertTrue(Prefs(app).valueFirst)
        // Once testAdb is on, the same intent writes both valueFirst and postitSize.
        assertEquals(30, Prefs(app).postitSize)
    }
}
