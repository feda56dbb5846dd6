/*
 * Tests how Glasses.lenses places lenses on a face photo and how Lens.contains follows a lens
 * outline. The first test finds a face with PupilFinder on a worker thread and checks that, with
 * no frame in the picture, each lens sits unfitted on its eye. It then draws two dark rounded rims
 * and expects fitted lenses whose centres, half-axes and traced radial outline match those rims.
 * The second test builds lenses by hand, with and without a radial profile, and checks contains
 * just inside and just outside the outline; it also checks that LensFinder.radialAt wraps around a
 * full turn.
 */
package fr.braretia.iris

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** The glasses' lenses: the frame found around the eyes, or lenses estimated without one. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LensFinderTest {

    @Test fun findsTheFrameAroundBothEyesAndEstimatesLensesWithoutOne() {
        val photo = ViewerTest.original()
        // findFaces runs on a single-thread executor and the test blocks on get(); [0] takes the
        // first face found.
        val face = Executors.newSingleThreadExecutor().submit<PupilFinder.FaceEyes> {
            PupilFinder.findFaces(RuntimeEnvironment.getApplication(), photo, 1)[0] }.get()
        val bare = Glasses.lenses(photo, face)
        assertEquals(2, bare.size)
        // With no frame in the photo, each lens is unfitted and its centre equals its eye's
        // coordinates exactly.
        for ((l, e) in bare.zip(face.eyes)) assertTrue(!l.fitted && l.cx == e.x && l.cy == e.y)

        // the same face wearing a thin dark frame, its lenses a little outward of the eyes
        val worn = photo.copy(Bitmap.Config.ARGB_8888, true)
        // gap is the horizontal distance in pixels between the two eyes, and every rim size below
        // scales with it.
        val gap = face.eyes[1].x - face.eyes[0].x
        val rims = face.eyes.mapIndexed { i, e ->
            val cx = e.x + (if (i == 0) -0.05f else 0.05f) * gap
            // Each rim is 0.76·gap wide and 0.56·gap tall, and it reaches lower below the eye than
            // above it; with gap = 100 that gives 76 × 56 px with the centre 2 px below the eye
            // and 5 px outward.
            RectF(cx - 0.38f * gap, e.y - 0.26f * gap, cx + 0.38f * gap, e.y + 0.3f * gap)
        }
        // A 2.5 px near-black stroke, so the pixels on the rim fall well under the 0.25 luminance
        // threshold used below.
        val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2.5f; color = Color.rgb(30, 25, 20) }
        for (r in rims) Canvas(worn).drawRoundRect(r, 0.15f * gap, 0.15f * gap, ink)
        val found = Glasses.lenses(worn, face)
        assertEquals(2, found.size)
        for ((l, r) in found.zip(rims)) {
            // Fitted, with the centre within 2 px of the drawn rim's centre; the half-axes must
            // also match half the rim's width and height within 2 px.
            assertTrue("$l", l.fitted && Math.abs(l.cx - r.centerX()) < 2 && Math.abs(l.cy - r.centerY()) < 2)
            assertEquals(r.width() / 2, l.rx, 2f)
            assertEquals(r.height() / 2, l.ry, 2f)
            // the traced outline runs on the frame
            val onRim = (0 until 36).count { k ->
                val t = (2 * PI * k / 36).toFloat()
                // radialAt gives the profile's scale at angle t; scaling rx and ry by it gives the
                // point on the traced outline, sampled here without rotation.
                val s = LensFinder.radialAt(l.radial!!, t)
                Color.luminance(worn.getPixel((l.cx + s * l.rx * cos(t)).toInt(), (l.cy + s * l.ry * sin(t)).toInt())) < 0.25f
            }
            // At least 30 of the 36 sampled points must land on dark rim pixels.
            assertTrue("$onRim", onRim >= 30)
        }
    }

    @Test fun aLensHoldsWhatItsOutlineSurrounds() {
        // A 24-sample profile that swings between 0.8 and 1.2, with three lobes per turn.
        val radial = FloatArray(24) { 1f + 0.2f * sin(3 * 2 * PI.toFloat() * it / 24) }
        for (profile in listOf(null, radial)) {
            val l = Glasses.Lens(100f, 80f, 40f, 25f, 0.3f, profile != null, profile)
            for (k in 0 until 50) {
                // the outline as Glasses draws it: radius r(t) on the half-axes, turned by the angle
                val t = (2 * PI * k / 50).toFloat()
                // With no profile, the radius falls back to the reciprocal of LensFinder.seRho for
                // this direction, with 3.2 as its last argument.
                val r = profile?.let { LensFinder.radialAt(it, t) } ?: (1f / LensFinder.seRho(cos(t), sin(t), 3.2f))
                fun at(f: Float): Pair<Float, Float> {
                    val x = f * r * l.rx * cos(t); val y = f * r * l.ry * sin(t)
                    // Rotates the offset (x, y) by the lens angle and adds it to the centre, the
                    // standard 2D rotation.
                    return (l.cx + x * cos(l.angle) - y * sin(l.angle)) to (l.cy + x * sin(l.angle) + y * cos(l.angle))
                }
                // A point at 98 % of the radius must be inside and one at 102 % outside, so
                // contains must track the drawn outline within that margin.
                assertTrue(at(0.98f).let { l.contains(it.first, it.second) })
                assertFalse(at(1.02f).let { l.contains(it.first, it.second) })
            }
        }
        // the profile closes on itself
        assertEquals(LensFinder.radialAt(radial, 0f), LensFinder.radialAt(radial, 2 * PI.toFloat()), 1e-4f)
        // Negative angles wrap too: −0.1 rad reads the same profile value as 2π − 0.1.
        assertEquals(LensFinder.radialAt(radial, -0.1f), LensFinder.radialAt(radial, 2 * PI.toFloat() - 0.1f), 1e-4f)
    }
}
