/*
 * Robolectric tests that open ViewerActivity on a face photo from the test resources and check
 * what it draws, saves, prints and removes. Each test sets Prefs values, calls open(), then uses
 * waitFor to run the main looper with its clock kept in step with real time until the view's
 * callbacks or the gallery reach the expected state. touch turns image points into finger gestures
 * on the ZoomImageView. Saved images are checked pixel by pixel with changes against
 * jpeg(original()), so only pixels the app drew count. setUp must run before open(), and open()
 * before any use of view or touch.
 */
package fr.braretia.iris

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors
import kotlin.math.hypot
import kotlin.math.min

/** The viewer on a real face photo: marking, the hand-placed eye, glasses, post-it, print and vanish. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    /**
     * Set by open(); any read of a or view before that throws.
     */
    private lateinit var a: ViewerActivity
    /**
     * Found again on every read from the current window, so it reflects the view as the activity
     * has it at that moment.
     */
    private val view get() = ScreensTest.find(a.window.decorView) { it is ZoomImageView } as ZoomImageView

    /**
     * Runs before each test, so every test starts with the gallery installed, FileProvider's
     * cached paths dropped, and glasses placed in the viewer.
     */
    @Before fun setUp() {
        Gallery.install()
        clearFileProviderCache()
        prefs.glassesWhere = Prefs.GLASSES_VIEWER
    }

    /**
     * The photo is written to cacheDir as photo_1.jpg and passed by path, with card (1, 7) packed
     * by CardIO and the armed flag; setup() drives the activity through creation to resumed and
     * visible.
     */
    private fun open(armed: Boolean = false) {
        val f = File(app.cacheDir, "photo_1.jpg").apply { writeBytes(astronaut()) }
        val i = CardIO.put(Intent(app, ViewerActivity::class.java), Card(1, 7)).putExtra("file", f.path).putExtra("armed", armed)
        a = Robolectric.buildActivity(ViewerActivity::class.java, i).setup().get()
    }

    /**
     * A finger on the photo at image point (x, y): held [holdMs], moved by [dy] image px, lifted;
     * or, with [pinch], held while a second finger 200 px to its right spreads that far apart.
     */
    private fun touch(x: Float, y: Float, holdMs: Long = 0, dy: Float = 0f, pinch: Float = 1f) {
        val v = view
        // The mapping treats the photo as 512×512 drawn at fit-centre scale: a 1080×1920 view
        // gives k = min(2.11, 3.75) = 2.11, no side margin and a top margin of (1920 − 1080) / 2 =
        // 420, so image y 300 lands at about 420 + 300 × 2.11 = 1053.
        val k = min(v.width / 512f, v.height / 512f)
        val vx = (v.width - 512 * k) / 2 + x * k
        val vy = (v.height - 512 * k) / 2 + y * k
        // Every event of the gesture shares this down time, so the view sees one gesture.
        val down = SystemClock.uptimeMillis()
        // Pointer 0 stays at vx and each extra pointer takes the x given in more; all pointers
        // share the y yy, and pointer ids are 0, 1, ….
        fun ev(action: Int, yy: Float, vararg more: Float) = v.dispatchTouchEvent(MotionEvent.obtain(down,
            SystemClock.uptimeMillis(), action, 1 + more.size, IntArray(1 + more.size) { it },
            Array(1 + more.size) { MotionEvent.PointerCoords().apply { this.x = if (it == 0) vx else more[it - 1]; this.y = yy } },
            0, 1f, 1f, 0, 0, 0, 0))
        ev(MotionEvent.ACTION_DOWN, vy)
        // Advancing the looper clock while the finger is still down is what lets a long-press
        // timeout fire before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        if (pinch != 1f) {
            // ACTION_POINTER_INDEX_SHIFT is 8, so this is 0x100, the bits naming pointer index 1
            // in the masked action.
            val second = MotionEvent.ACTION_POINTER_INDEX_SHIFT.let { 1 shl it }
            ev(MotionEvent.ACTION_POINTER_DOWN or second, vy, vx + 200)
            // The second finger moves in five steps from vx + 200 to vx + 200 × pinch: with pinch
            // 2 it goes 240, 280, … 400 px from vx, so the span between the fingers doubles.
            for (s in 1..5) ev(MotionEvent.ACTION_MOVE, vy, vx + 200 * (1 + (pinch - 1) * s / 5))
            ev(MotionEvent.ACTION_POINTER_UP or second, vy, vx + 200 * pinch)
        }
        // dy is in image px, so it is scaled by k to move the same distance on the photo, in four
        // equal steps.
        for (s in 1..4) ev(MotionEvent.ACTION_MOVE, vy + dy * k * s / 4)
        ev(MotionEvent.ACTION_UP, vy + dy * k)
        // The 400 ms after lifting lets tap and release handlers queued on the looper run before
        // the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    /**
     * Counts changed pixels within r image px of (x, y).
     */
    private fun near(ch: List<Pair<Float, Float>>, x: Float, y: Float, r: Float) =
        ch.count { hypot(it.first - x, it.second - y) <= r }

    @Test fun viewerMarksTheCardInBothPupils() {
        open()
        waitFor { Gallery.images().isNotEmpty() }
        val eyes = eyesOf(original())
        val ch = changes(jpeg(original()), Gallery.images().single().bitmap)
        // Each detected pupil must have at least 10 changed pixels within three iris radii.
        for (e in eyes) assertTrue("$e", near(ch, e.x, e.y, e.irisRadius * 3) >= 10)
        // Every changed pixel must lie within 16 px of some detected eye.
        assertEquals("only around the eyes", ch.size, ch.count { p -> eyes.any { hypot(p.first - it.x, p.second - it.y) < 16 } })
    }

    @Test fun aLongPressPlacesAnEyeByHandAndMarksIt() {
        open()
        waitFor { view.onLongPressImage != null && Gallery.images().isNotEmpty() }
        val first = Gallery.images().single().uri
        // A 700 ms hold at image point (150, 300) makes a long press there.
        touch(150f, 300f, holdMs = 700)
        // drawn on the original: the detected pupils are left as they were
        val before = jpeg(original())
        // The condition only holds while the gallery has exactly one image, all of whose changes
        // lie within 16 px of the pressed point, at least 10 of them within 12 px.
        waitFor { Gallery.images().singleOrNull()?.let { changes(before, it.bitmap) }?.let { ch ->
            near(ch, 150f, 300f, 12f) >= 10 && ch.size == near(ch, 150f, 300f, 16f) } == true }
        // written over the saved photo, whose uri a print or a scheduled effect may hold
        assertEquals(first, Gallery.images().single().uri)
    }

    @Test fun glassesShowTwoReflectsAfterTheirDelayOnLensesMovedAndResizedByHand() {
        prefs.glassesEnabled = true
        prefs.glassesDelaySec = 5
        prefs.glassesFadeSec = 1
        open()
        // the unmarked photo is saved, the lenses wait for a tap
        waitFor { view.onTapImage != null }
        assertTrue(changes(jpeg(original()), Gallery.images().single().bitmap).isEmpty())
        val face = Executors.newSingleThreadExecutor().submit<PupilFinder.FaceEyes> { PupilFinder.findFaces(app, original(), 1)[0] }.get()
        // Both lenses as computed from the detected face must start unfitted, so the moved and
        // resized ones below come from the gestures.
        val (l0, l1) = Glasses.lenses(original(), face)
        assertTrue(!l0.fitted && !l1.fitted)
        // The first lens is dragged 40 image px down after a long press; the second is spread to
        // twice its size by a pinch.
        touch(l0.cx, l0.cy, holdMs = 700, dy = 40f)
        touch(l1.cx, l1.cy, holdMs = 700, pinch = 2f)
        // their outlines follow: one lens lower, the other larger
        val (b0, b1) = view.overlays.map { it.second }
        // The outline rects are compared in image px: the moved outline's centre must be within 1
        // px of l0.cy + 40.
        assertEquals(l0.cy + 40f, b0.centerY(), 1f)
        assertTrue(b1.width() > 1.3f * b0.width())
        val tapped = System.currentTimeMillis()
        touch(400f, 400f)
        // With glassesDelaySec 5 and glassesFadeSec 1, the screen has faded out 2.5 s after the
        // tap.
        waitFor { System.currentTimeMillis() - tapped > 2500 }
        assertEquals(0f, view.fadeAlpha)
        waitFor { Gallery.images().singleOrNull()?.let { changes(jpeg(original()), it.bitmap).isNotEmpty() } == true }
        // The changed photo must not reach the gallery before 4 s after the tap.
        assertTrue(System.currentTimeMillis() - tapped > 4000)
        val ch = changes(jpeg(original()), Gallery.images().single().bitmap)
        val moved = l0.moved(0f, 40f)
        val grown = l1.scaled(2f)
        assertTrue(ch.count { moved.contains(it.first, it.second) } > 10)
        assertTrue(ch.count { grown.contains(it.first, it.second) } > 10)
        // Every changed pixel lies inside the moved or the grown lens, and none in the part of the
        // first lens's old place that the moved lens no longer covers.
        assertEquals(ch.size, ch.count { moved.contains(it.first, it.second) || grown.contains(it.first, it.second) })
        assertEquals(0, ch.count { l0.contains(it.first, it.second) && !moved.contains(it.first, it.second) })
    }

    @Test fun armedTheGlassesShowOnScreenAndNothingReachesTheGallery() {
        prefs.glassesEnabled = true
        prefs.glassesDelaySec = 5
        prefs.glassesFadeSec = 1
        open(armed = true)
        waitFor { view.onTapImage != null }
        touch(400f, 400f)
        // Armed, the screen fades out and back in, and 2 s later the gallery is still empty.
        waitFor { view.fadeAlpha == 0f }
        waitFor { view.fadeAlpha == 1f }
        val shown = System.currentTimeMillis()
        waitFor { System.currentTimeMillis() - shown > 2000 }
        assertTrue(Gallery.images().isEmpty())
    }

    @Test fun thePrintVanishesTheGlassesFinalPhotoFromTheGallery() {
        prefs.glassesEnabled = true
        prefs.glassesDelaySec = 5
        prefs.glassesFadeSec = 1
        prefs.printEnabled = true
        prefs.printTrigger = 1
        prefs.printer = Prefs.PRINTER_SPROCKET
        prefs.vanishDelaySec = 8
        open()
        waitFor { view.onTapImage != null }
        val tapped = System.currentTimeMillis()
        touch(400f, 400f)
        // the lenses' final photo takes the place of the saved one, then the print's vanish removes it
        val before = jpeg(original())
        // More than 100 changed pixels marks the glasses' final photo rather than the unmarked one
        // saved at first.
        waitFor { Gallery.images().singleOrNull()?.let { changes(before, it.bitmap).size > 100 } == true }
        waitFor { System.currentTimeMillis() - tapped > 8000 }
        // Once the 8 s vanish delay has passed, the next alarm scheduled with AlarmManager is
        // fired by sending its PendingIntent directly.
        shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).peekNextScheduledAlarm()!!.operation!!.send()
        waitFor { Gallery.images().isEmpty() }
    }

    @Test fun aPostItAppearsAfterItsDelayOnTap() {
        prefs.postitEnabled = true
        prefs.postitDelaySec = 3
        prefs.postitFadeSec = 1
        open()
        waitFor { view.onTapImage != null }
        val tapped = System.currentTimeMillis()
        touch(100f, 100f)
        waitFor { System.currentTimeMillis() - tapped > 1500 }
        // With postitDelaySec 3 nothing is saved 1.5 s after the tap, and the first image must
        // arrive later than 2.5 s.
        assertTrue(Gallery.images().isEmpty())
        waitFor { Gallery.images().isNotEmpty() }
        assertTrue(System.currentTimeMillis() - tapped > 2500)
        val ch = changes(jpeg(original()), Gallery.images().single().bitmap)
        // a note of some size, clear of the face
        assertTrue(ch.size > 2000)
        for (e in eyesOf(original())) assertEquals(0, near(ch, e.x, e.y, 30f))
    }

    @Test fun aTapPrintsTheFooteredPrintThenThePhotoVanishes() {
        prefs.printEnabled = true
        prefs.printTrigger = 1
        prefs.printer = Prefs.PRINTER_SPROCKET
        prefs.vanishDelaySec = 0
        open()
        waitFor { view.onTapImage != null }
        // The print file exists in cacheDir/print before any tap, once the tap handler is set.
        val print = File(app.cacheDir, "print").listFiles()!!.single()
        val p = BitmapFactory.decodeFile(print.path)
        assertEquals(1800 to 1200, p.width to p.height)
        // the contact band at the bottom: white paper with dark ink; the photo above it
        val band = (Footer.layout(prefs.contactFields).bandMm * 1800 / 76f).toInt()
        // Share of a row's pixels with luminance above 0.9.
        fun light(y: Int) = (0 until 1800).count { Color.luminance(p.getPixel(it, y)) > 0.9f } / 1800f
        // Count of pixels with luminance below 0.3 over rows y0 up to y1.
        fun inked(y0: Int, y1: Int) = (y0 until y1).sumOf { y -> (0 until 1800).count { Color.luminance(p.getPixel(it, y)) < 0.3f } }
        // Rows just inside the band and near the bottom must be at least 97% light paper, while
        // the row 3 px above the band must be under half light, so the photo ends where the band
        // starts.
        assertTrue(band > 60 && light(1200 - band + 2) > 0.97f && light(1197) > 0.97f && light(1200 - band - 3) < 0.5f)
        assertTrue(inked(1200 - band, 1200) > 2000)

        touch(400f, 400f)
        // The intent the viewer started is kept and reused below to build PrintActivity.
        val started = shadowOf(a).nextStartedActivity
        assertEquals(PrintActivity::class.java.name, started.component!!.className)
        // the photo vanishes on screen, then the viewer closes
        waitFor { a.isFinishing }
        assertTrue(ScreensTest.find(a.window.decorView) { it is VanishView } != null)
        assertEquals(View.INVISIBLE, view.visibility)
        // and from the gallery when its alarm rings
        shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).peekNextScheduledAlarm()!!.operation!!.send()
        waitFor { Gallery.images().isEmpty() }

        // the print screen hands the file to the printer's app
        val pa = Robolectric.buildActivity(PrintActivity::class.java, started).setup().get()
        // PrintActivity starts an intent that carries the send intent as EXTRA_INTENT; its
        // EXTRA_STREAM uri is read back through the content resolver to check the file handed on.
        val send = shadowOf(pa).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        val sent = app.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(1800, sent.width)
        assertTrue(pa.isFinishing)
    }

    companion object {
        /**
         * Reads /astronaut.jpg from the test classpath and fails with a null-pointer error if it
         * is missing.
         */
        fun astronaut(): ByteArray = ViewerTest::class.java.getResourceAsStream("/astronaut.jpg")!!.readBytes()
        /**
         * Decodes afresh on each call, so each caller gets its own Bitmap.
         */
        fun original(): Bitmap = astronaut().let { BitmapFactory.decodeByteArray(it, 0, it.size) }

        /** The eyes the app finds, on a worker thread as in the app. */
        fun eyesOf(b: Bitmap): List<Eye> {
            val ex = Executors.newSingleThreadExecutor()
            // The executor is shut down in finally, even when findFaces throws or finds no face
            // and [0] fails.
            return try { ex.submit<List<Eye>> { PupilFinder.findFaces(RuntimeEnvironment.getApplication(), b, 1)[0].eyes }.get() }
                finally { ex.shutdown() }
        }

        /** The image as the app saves it (JPEG 98), so that untouched blocks compare equal. */
        fun jpeg(b: Bitmap): Bitmap {
            val o = java.io.ByteArrayOutputStream()
            // Untouched blocks compare equal only if this quality matches the app's saved file;
            // otherwise JPEG noise alone would show up as changes.
            b.compress(Bitmap.CompressFormat.JPEG, 98, o)
            return BitmapFactory.decodeByteArray(o.toByteArray(), 0, o.size())
        }

        /** Pixels that differ between two images of the same size. */
        fun changes(a: Bitmap, b: Bitmap, thr: Int = 10): List<Pair<Float, Float>> {
            val out = ArrayList<Pair<Float, Float>>()
            // Walks a's size, so b must be at least as large, or getPixel throws.
            for (y in 0 until a.height) for (x in 0 until a.width) {
                val p = a.getPixel(x, y); val q = b.getPixel(x, y)
                // Shifts 0, 8 and 16 take blue, green and red; alpha is ignored. A pixel counts if
                // any channel differs by more than thr, e.g. red 120 against 131 differs by 11 >
                // 10.
                if ((0..2).any { Math.abs((p shr it * 8 and 255) - (q shr it * 8 and 255)) > thr }) out.add(x.toFloat() to y.toFloat())
            }
            return out
        }

        /** FileProvider caches its paths in a static map; Robolectric gives each test a new cache dir. */
        fun clearFileProviderCache() {
            val f = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            f.isAccessible = true
            // The clear is made while holding the map's own lock, so it does not interleave with
            // other code that locks the same map.
            synchronized(f.get(null)) { (f.get(null) as java.util.HashMap<*, *>).clear() }
        }

        /** Runs the main looper, its clock kept in step with the real one, until [cond] holds. */
        fun waitFor(ms: Long = 60_000, cond: () -> Boolean) {
            val end = System.currentTimeMillis() + ms
            var last = System.currentTimeMillis()
            while (!cond()) {
                // Fails after ms of real time (60 s by default).
                assertTrue("timed out", System.currentTimeMillis() < end)
                Thread.sleep(20)
                val now = System.currentTimeMillis()
                // The looper clock is advanced by exactly the real time that passed, so messages
                // posted with delays come due at the same wall-clock moments the tests measure
                // with System.currentTimeMillis, while work on other threads runs in real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
                last = now
            }
            // Runs anything already due once the condition holds.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
