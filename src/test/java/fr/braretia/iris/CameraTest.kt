/*
 * Launches CameraActivity with a card in its intent under each capture mode stored in Prefs, plays
 * the part of the camera or gallery app by answering its request, and checks what the screen
 * starts next and whether it finishes. start writes the mode before building the activity, because
 * building it runs its setup with whatever mode is stored then. viewer drains the shadow's queue
 * of started activities until it meets the viewer, and check reads the file path the viewer was
 * given and compares the file's bytes and the card with the ones sent in.
 */
package fr.braretia.iris

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The camera screen in both modes: the phone's camera app, or the built-in camera on a phone without one. */
@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The expected content of every file the viewer receives, whichever way the photo arrives.
     */
    private val photo = ViewerTest.astronaut()

    /**
     * Runs before each test, so each one starts with the FileProvider cache cleared and the camera
     * permission already granted.
     */
    @Before fun setUp() {
        ViewerTest.clearFileProviderCache()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /**
     * The card travels in the launch intent through CardIO, and check expects the same Card(3, 12)
     * back on the viewer's intent.
     */
    private fun start(mode: Int): CameraActivity {
        Prefs(app).mode = mode
        val i = CardIO.put(Intent(app, CameraActivity::class.java), Card(3, 12))
        return Robolectric.buildActivity(CameraActivity::class.java, i).setup().get()
    }

    /** The viewer the screen opened, if it did. */
    private fun viewer(a: Activity): Intent? = generateSequence { shadowOf(a).nextStartedActivity }
        .firstOrNull { it.component?.className == ViewerActivity::class.java.name }

    /** The viewer is open on a file that holds the photo, with the card. */
    private fun check(v: Intent) {
        // The extra is a file path, and !! makes a missing extra fail the test.
        assertArrayEquals(photo, File(v.getStringExtra("file")!!).readBytes())
        assertEquals(Card(3, 12), CardIO.get(v))
    }

    @Test fun thePhonesCameraAppTakesThePhotoForTheViewer() {
        val a = start(Prefs.MODE_SYSTEM_CAMERA)
        // This is the capture request the activity made while it was being set up; its output uri
        // is where the photo has to land.
        val asked = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.action)
        // the camera app writes through the shared uri
        val uri = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The photo is written into the uri before the result arrives, just as a real camera app
        // would do.
        app.contentResolver.openOutputStream(uri)!!.use { it.write(photo) }
        // The result data is an empty intent, so the screen has to read the photo from the output
        // uri rather than from the result.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent())
        check(viewer(a)!!)
        // In this mode the screen closes once the viewer is open.
        assertTrue(a.isFinishing)
    }

    @Test fun anEmptyShotCountsAsCancelledAndLeavesNoFile() {
        val a = start(Prefs.MODE_SYSTEM_CAMERA)
        val asked = shadowOf(a).nextStartedActivityForResult.intent
        // Opening and closing the stream without writing leaves a zero-byte file.
        app.contentResolver.openOutputStream(asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)!!.close()
        // The photo_ file exists before the result, so the later check proves that the screen
        // removed it.
        assertTrue(app.cacheDir.listFiles()!!.any { it.name.startsWith("photo_") })
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent())
        assertNull(viewer(a))
        assertFalse(app.cacheDir.listFiles()!!.any { it.name.startsWith("photo_") })
        assertTrue(a.isFinishing)
    }

    @Test fun withoutACameraTheShutterFallsBackToTheGallery() {
        val a = start(Prefs.MODE_IN_APP)
        // The toast is posted while the activity is set up, so the main looper has to run before
        // it can be read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertEquals("Appareil photo indisponible : choisissez une photo dans la galerie", ShadowToast.getTextOfLatestToast())
        // the white round shutter
        val shutter = ScreensTest.find(a.window.decorView) { it.hasOnClickListeners() && it !is android.widget.TextView }!!
        shutter.performClick()
        // The shutter starts a GET_CONTENT pick instead of a capture.
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // The picked file holds the same bytes, so check can compare it with the photo as in the
        // camera-app test.
        val chosen = File(app.filesDir, "chosen.jpg").apply { writeBytes(photo) }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(chosen)))
        var v: Intent? = null
        // The viewer is looked for repeatedly until it appears.
        ViewerTest.waitFor { v = viewer(a); v != null }
        check(v!!)
        // Unlike the camera-app mode, the screen stays open after handing the photo to the viewer.
        assertFalse(a.isFinishing)
    }
}
