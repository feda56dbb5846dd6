/*
 * Runs face and pupil detection on a bundled photo on a worker thread, then checks that exactly
 * one face is found with two eyes inside its box, above its centre and ordered left to right.
 */
package fr.braretia.iris

import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PupilFinderTest {

    @Test fun findsBothEyesInsideTheFaceOfARealPhoto() {
        val bmp = javaClass.getResourceAsStream("/astronaut.jpg").use { BitmapFactory.decodeStream(it) }
        val ctx = RuntimeEnvironment.getApplication()
        // Tasks.await refuses the main thread, as on a phone: the app looks for faces on a worker
        val ex = Executors.newSingleThreadExecutor()
        // get() blocks until detection is done. The finally shuts the executor down even if
        // detection throws.
        val faces = try { ex.submit<List<PupilFinder.FaceEyes>> { PupilFinder.findFaces(ctx, bmp, 2) }.get() }
            finally { ex.shutdown() }
        assertEquals(1, faces.size)
        val f = faces[0]
        assertEquals(2, f.eyes.size)
        // Each eye must lie within the face box and above its centre line.
        for (e in f.eyes) assertTrue("$e in ${f.box}", f.box.contains(e.x, e.y) && e.y < f.box.centerY())
        assertTrue(f.eyes[0].x < f.eyes[1].x)
    }
}
