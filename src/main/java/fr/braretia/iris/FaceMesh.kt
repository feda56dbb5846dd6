package fr.braretia.iris

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Détection du visage et de l'iris via MediaPipe Face Landmarker :
 *  - les 478 points de chaque visage ;
 *  - les centres des iris (points 468 et 473) ;
 *  - le rayon estimé de chaque iris.
 * Les coordonnées renvoyées sont dans les pixels du bitmap d'origine.
 */
object FaceMesh {

    private const val TAG = "IrisZoom"
    private const val MODEL = "face_landmarker.task"

    /** Iris d'un visage (centre + rayon estimé en pixels). */
    data class Iris(val x: Float, val y: Float, val r: Float)

    /** Un visage détecté : ses 478 points et ses deux iris. */
    class Face(val points: List<PointF>, val irises: List<Iris>) {
        val minX get() = points.minOf { it.x }
        val maxX get() = points.maxOf { it.x }
        val minY get() = points.minOf { it.y }
        val maxY get() = points.maxOf { it.y }
    }

    private val landmarkers = HashMap<Int, FaceLandmarker>()

    @Synchronized
    private fun landmarker(ctx: Context, numFaces: Int): FaceLandmarker? {
        landmarkers[numFaces]?.let { return it }
        return try {
            val options = FaceLandmarker.FaceLandmarkerOptions.builder()
                .setBaseOptions(
                    BaseOptions.builder()
                        .setModelAssetPath(MODEL).setDelegate(Delegate.CPU).build()
                )
                .setRunningMode(RunningMode.IMAGE)
                .setNumFaces(numFaces)
                .setMinFaceDetectionConfidence(0.4f)
                .setMinFacePresenceConfidence(0.4f)
                .setMinTrackingConfidence(0.4f)
                .build()
            // The application context is used because the instance stays in the cache after the
            // call returns.
            FaceLandmarker.createFromOptions(ctx.applicationContext, options)
                .also { landmarkers[numFaces] = it }
        } catch (t: Throwable) {
            Log.e(TAG, "MediaPipe indisponible", t)
            null
        }
    }

    /** Jusqu'à [numFaces] visages. L'image analysée est mise à l'échelle
     *  pour que son côté long fasse [maxSide] pixels. */
    @Synchronized
    fun detect(ctx: Context, bmp: Bitmap, numFaces: Int, maxSide: Int): List<Face> {
        val lm = landmarker(ctx, numFaces) ?: return emptyList()
        // Scale factor for both sides. For example, 4000×3000 with maxSide 1000 gives f = 0.25. A
        // side below maxSide gives f > 1, so the image is enlarged.
        val f = maxSide / maxOf(bmp.width, bmp.height).toFloat()
        val small = if (f != 1f) {
            Bitmap.createScaledBitmap(
                bmp, max(1, (bmp.width * f).roundToInt()), max(1, (bmp.height * f).roundToInt()), true
            )
        } else bmp
        val input = if (small.config == Bitmap.Config.ARGB_8888) small
                    else small.copy(Bitmap.Config.ARGB_8888, false)
        val result = try {
            lm.detect(BitmapImageBuilder(input).build())
        } catch (t: Throwable) {
            Log.e(TAG, "MediaPipe : échec de l'analyse", t); return emptyList()
        }
        // Landmarks are normalized to the analysed image. With x = 0.5, w = 1000 and f = 0.25,
        // this gives 0.5 × 1000 × 4 = 2000 in a 4000-pixel-wide original.
        val w = input.width.toFloat(); val h = input.height.toFloat(); val back = 1f / f
        return result.faceLandmarks().mapNotNull { pts ->
            if (pts.size < 478) return@mapNotNull null
            val points = pts.map { PointF(it.x() * w * back, it.y() * h * back) }
            val irises = listOf(468, 473).map { c ->
                val cxp = points[c]
                // Radius is the mean distance from the center to the four points that follow it
                // (469–472 or 474–477).
                val rr = (1..4).map { hypot(points[c + it].x - cxp.x, points[c + it].y - cxp.y) }.average().toFloat()
                Iris(cxp.x, cxp.y, rr)
            }
            // Index 0 is the iris with the smaller x in the image.
            Face(points, irises.sortedBy { it.x }) // gauche à droite
        }
    }

}
