/*
 * Exercises ArmService against a fake gallery. arm() starts the service with a card in its intent,
 * Gallery.shoot adds a photo as a camera would, and each test waits until the service stops
 * itself. Results are judged by pixel changes against the JPEG-recompressed original: assertMarked
 * needs at least 10 changed pixels near each detected eye and every change within 16 px of an eye
 * centre. The vibration pattern tells outcomes apart: 0, 40, 120, 40 after a marking and 0, 350
 * when no face is found. setUp installs the gallery and sets the pupil delay to 0, so tests that
 * need a delay set it before arming.
 */
package fr.braretia.iris

import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Process
import android.os.Vibrator
import fr.braretia.iris.ViewerTest.Companion.changes
import fr.braretia.iris.ViewerTest.Companion.jpeg
import fr.braretia.iris.ViewerTest.Companion.original
import fr.braretia.iris.ViewerTest.Companion.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import kotlin.math.hypot

/** The armed service watching the gallery: one photo from another app per arming, then disarmed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArmServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val photo = ViewerTest.astronaut()
    /**
     * Lazy, so eye detection on the original runs only in tests that read it, and once per test
     * instance.
     */
    private val eyes by lazy { ViewerTest.eyesOf(original()) }
    private lateinit var svc: ArmService

    @Before fun setUp() {
        Gallery.install()
        prefs.pupilsDelaySec = 0
    }

    private fun arm() {
        val i = CardIO.put(Intent(app, ArmService::class.java), Card(1, 7))
        // startCommand(0, 1) delivers the arming intent with start id 1. The service is kept in
        // svc for disarmed().
        svc = Robolectric.buildService(ArmService::class.java, i).create().startCommand(0, 1).get()
    }

    /**
     * Disarming is observed as the service stopping itself. waitFor blocks until that happens.
     */
    private fun disarmed() = waitFor { shadowOf(svc).isStoppedBySelf }

    /**
     * The last vibration pattern as a list of milliseconds, used to tell a marked photo from a
     * faceless one.
     */
    private fun buzz() = shadowOf(app.getSystemService(Vibrator::class.java)).pattern.toList()

    /** Marked in both pupils and nowhere else. */
    private fun assertMarked(b: Bitmap) {
        val ch = changes(jpeg(original()), b)
        // Each eye needs 10 or more changed pixels within three iris radii of its centre.
        for (e in eyes) assertTrue("$e", ch.count { hypot(it.first - e.x, it.second - e.y) < e.irisRadius * 3 } >= 10)
        // Every changed pixel must lie within 16 px of some eye centre, so the count of such
        // pixels must equal the total.
        assertEquals(ch.size, ch.count { p -> eyes.any { hypot(p.first - it.x, p.second - it.y) < 16 } })
    }

    @Test fun aNewCameraPhotoIsMarkedInPlaceAndTheServiceDisarms() {
        arm()
        Gallery.shoot(photo)
        disarmed()
        assertMarked(Gallery.images().single().bitmap)
        assertEquals(listOf(0L, 40L, 120L, 40L), buzz())
    }

    @Test fun delayedPupilsReachTheGalleryOnlyAfterTheirDelay() {
        prefs.pupilsDelaySec = 2
        arm()
        Gallery.shoot(photo)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // A scheduled alarm shows that the photo was seen and its pupils were deferred. planned is
        // taken right after.
        waitFor { alarms.peekNextScheduledAlarm() != null }
        val planned = System.currentTimeMillis()
        // Until the alarm fires, the gallery image still equals the original: no pupil change has
        // been written yet.
        assertTrue(changes(original(), Gallery.images().single().bitmap).isEmpty())
        disarmed()
        // With a 2 s delay, disarming more than 1 s after the alarm was seen shows the write
        // waited.
        assertTrue(System.currentTimeMillis() - planned > 1000)
        assertMarked(Gallery.images().single().bitmap)
    }

    @Test fun armedAgainWhileThePhotoWaitsForItsPupilsTheNewWindowStays() {
        prefs.pupilsDelaySec = 5
        val c = Robolectric.buildService(ArmService::class.java,
            CardIO.put(Intent(app, ArmService::class.java), Card(1, 7))).create().startCommand(0, 1)
        svc = c.get()
        Gallery.shoot(photo)
        val shot = System.currentTimeMillis()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Waits past 2.5 s of the 5 s delay before re-arming. The first photo's pupils are
        // therefore still pending when the second start (id 2) arrives.
        waitFor { alarms.peekNextScheduledAlarm() != null && System.currentTimeMillis() - shot > 2500 }
        c.startCommand(0, 2)
        // the first photo's pupils appear, and its thread ends without disarming the new window
        waitFor { changes(original(), Gallery.images().single().bitmap).isNotEmpty() }
        val t = System.currentTimeMillis()
        // A further second with the service still running shows the first photo's completion did
        // not stop it.
        waitFor { System.currentTimeMillis() - t > 1000 }
        assertFalse(shadowOf(svc).isStoppedBySelf)
        // With the delay back at 0, the second photo is marked at once, and only that one disarms
        // the service.
        prefs.pupilsDelaySec = 0
        Gallery.shoot(photo)
        disarmed()
        assertMarked(Gallery.images().last().bitmap)
    }

    @Test fun withoutWriteAccessAMarkedCopyIsAddedAndTheAppsOwnPhotosAreIgnored() {
        // All-files access is denied, so the shot cannot be overwritten and a marked copy must be
        // added instead.
        app.getSystemService(AppOpsManager::class.java).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        arm()
        // A photo owned by the app's own package must not trigger the service, which is still
        // running 1.5 s later.
        Gallery.shoot(photo, owner = app.packageName)
        val t = System.currentTimeMillis()
        waitFor { System.currentTimeMillis() - t > 1500 }
        assertFalse(shadowOf(svc).isStoppedBySelf)
        Gallery.shoot(photo)
        disarmed()
        // Three images in insertion order: the ignored own photo, the camera shot, and the marked
        // copy.
        val (own, shot, copy) = Gallery.images()
        for (b in listOf(own, shot)) assertTrue(changes(original(), b.bitmap).isEmpty())
        // The copy takes the shot's name with _1 inserted before .jpg.
        assertEquals(shot.name.removeSuffix(".jpg") + "_1.jpg", copy.name)
        assertMarked(copy.bitmap)
    }

    @Test fun aPhotoWithNoFaceIsLeftUnchangedWithTheLongBuzz() {
        // A 160 × 160 crop from the top-left corner of the original, which must hold no face.
        val sky = Bitmap.createBitmap(original(), 0, 0, 160, 160)
        val bytes = ByteArrayOutputStream().also { sky.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
        arm()
        Gallery.shoot(bytes)
        disarmed()
        // The stored bytes must equal what was shot byte for byte, so the file is not rewritten at
        // all.
        assertArrayEquals(bytes, app.contentResolver.openInputStream(Gallery.images().single().uri)!!.use { it.readBytes() })
        assertEquals(listOf(0L, 350L), buzz())
    }

    @Test fun glassesAppearInTheGalleryAfterTheirDelayAndTheirPrintIsHandedOver() {
        prefs.glassesEnabled = true
        prefs.glassesDelaySec = 5
        prefs.glassesFadeSec = 1
        prefs.printEnabled = true
        prefs.printer = Prefs.PRINTER_ANDROID
        arm()
        val armedAt = System.currentTimeMillis()
        Gallery.shoot(photo)
        disarmed()
        // Disarming only after the 5 s glasses delay shows the glasses write waited for it.
        assertTrue(System.currentTimeMillis() - armedAt > 5000)
        // Runs face detection on a separate single-thread executor and blocks on get() for the
        // result.
        val face = java.util.concurrent.Executors.newSingleThreadExecutor()
            .submit<PupilFinder.FaceEyes> { PupilFinder.findFaces(app, original(), 1)[0] }.get()
        val lenses = Glasses.lenses(original(), face)
        val ch = changes(jpeg(original()), Gallery.images().single().bitmap)
        // Each lens outline must contain more than 10 changed pixels, and no change may fall
        // outside every lens.
        for (l in lenses) assertTrue(ch.count { l.contains(it.first, it.second) } > 10)
        assertEquals(ch.size, ch.count { p -> lenses.any { it.contains(p.first, p.second) } })
        // no overlay right: the print waits behind a notification that opens the print screen
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single { it.extras.getString("android.title") == "Photo prête" }
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(PrintActivity::class.java.name, open.component!!.className)
        val print = BitmapFactory.decodeFile(open.getStringExtra("file"))
        // The handed-over print file is 1800 × 1200.
        assertEquals(1800 to 1200, print.width to print.height)
    }
}
