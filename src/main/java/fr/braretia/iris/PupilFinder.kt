package fr.braretia.iris

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.RectF
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceContour
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Détecte la position des yeux.
 *
 * MediaPipe FaceMesh (iris) donne un point de départ ; ML Kit sert de REPLI
 * si FaceMesh échoue ; l'assombrissement local recentre le point au milieu
 * de la pupille. Renvoie des cercles d'iris (centre + rayon) en
 * coordonnées de l'image d'entrée.
 */
object PupilFinder {

  /** Un visage : sa boîte (image complète), ses yeux, et ses **coins d'œil**
   *  (une paire par œil) quand ils sont disponibles. */
  data class FaceEyes(
    val centerX: Float, val area: Float, val eyes: List<Eye>,
    val box: RectF = RectF(centerX, 0f, centerX, 0f),
    val corners: List<Pair<PointF, PointF>>? = null   // (droit, gauche) ou null
  )

  /** Variante ML Kit seule (repli) : les 2 yeux du plus grand visage. */
  fun findMlKit(bmp: Bitmap): List<Eye> {
    val max = bmp.width.coerceAtLeast(bmp.height)
    /**
     * Never upscales. For example, 3200 × 2400 gives scale 0.5, and `up` = 2 maps detections back
     * to input pixels.
     */
    val scale = minOf(1f, DETECT_MAX.toFloat() / max)
    val work = if (scale < 1f)
      Bitmap.createScaledBitmap(bmp, (bmp.width * scale).roundToInt(), (bmp.height * scale).roundToInt(), true)
    else bmp

    val opts = FaceDetectorOptions.Builder()
      .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
      .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
      .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
      .setMinFaceSize(0.10f)
      .build()
    val detector = FaceDetection.getClient(opts)
    val faces: List<Face> = try {
      // Tasks.await blocks the calling thread. Any failure it raises is caught below and becomes
      // "no faces".
      Tasks.await(detector.process(InputImage.fromBitmap(work, 0)))
    } catch (e: Exception) { emptyList() } finally { detector.close() }

    /**
     * Only the largest face by box area is used; with no face the result is empty.
     */
    val face = faces.maxByOrNull { it.boundingBox.width() * it.boundingBox.height() } ?: return emptyList()
    val up = 1f / scale
    val list = mutableListOf<Eye>()
    for ((ci, li) in listOf(
      Pair(FaceContour.LEFT_EYE, FaceLandmark.LEFT_EYE),
      Pair(FaceContour.RIGHT_EYE, FaceLandmark.RIGHT_EYE)
    )) {
      val contour = face.getContour(ci)?.points?.map { PointF(it.x * up, it.y * up) }
      when {
        // At least 6 contour points are needed to refine inside the eye outline; otherwise the
        // single landmark point is used.
        contour != null && contour.size >= 6 -> {
          val eye = refineInContour(bmp, contour)
          Log.d(TAG, "contour=${contour.joinToString(";") { "%.1f,%.1f".format(Locale.US, it.x, it.y) }} " +
            "pupille=%.1f,%.1f r=%.1f".format(Locale.US, eye.x, eye.y, eye.irisRadius))
          list.add(eye)
        }
        else -> face.getLandmark(li)?.let {
          // The radius is 4.5 % of the face width in input pixels. For example, a 200 px box at
          // scale 0.5 gives 400 × 0.045 = 18.
          val r = face.boundingBox.width() * up * 0.045f
          list.add(Eye(it.position.x * up, it.position.y * up, r))
        }
      }
    }
    /**
     * Zero, one or two eyes, ordered left to right in the image.
     */
    return list.sortedBy { it.x }
  }

  /**
   * ML Kit en repli POUR TOUS LES VISAGES : chaque visage est recadré puis
   * repassé à [findMlKit] ; on ne garde que les yeux tombant dans sa boîte.
   * À défaut, ses 2 points oculaires ML Kit.
   */
  fun findFacesMlKit(bmp: Bitmap, maxFaces: Int = 2): List<FaceEyes> {
    val longest = bmp.width.coerceAtLeast(bmp.height)
    val scale = minOf(1f, DETECT_MAX.toFloat() / longest)
    val work = if (scale < 1f)
      Bitmap.createScaledBitmap(bmp, (bmp.width * scale).roundToInt(), (bmp.height * scale).roundToInt(), true)
    else bmp
    val opts = FaceDetectorOptions.Builder()
      .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
      .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
      .setMinFaceSize(0.05f)
      .build()
    val detector = FaceDetection.getClient(opts)
    val faces: List<Face> = try {
      Tasks.await(detector.process(InputImage.fromBitmap(work, 0)))
    } catch (e: Exception) { emptyList() } finally { detector.close() }

    val up = 1f / scale
    val result = mutableListOf<FaceEyes>()
    // Only the maxFaces largest faces are kept, by box area.
    for (face in faces.sortedByDescending { it.boundingBox.width() * it.boundingBox.height() }.take(maxFaces)) {
      val bb = face.boundingBox
      val fx = bb.left * up; val fy = bb.top * up
      val fw = bb.width() * up; val fh = bb.height() * up
      // recadrage (visage centré, marge 30 % chaque côté)
      val x0 = max(0, (fx - fw * 0.3f).toInt())
      val y0 = max(0, (fy - fh * 0.3f).toInt())
      // Before clamping, the crop is 1.6 × the face size, offset by 30 % on each side.
      val x1 = min(bmp.width, (fx + fw * 1.3f).toInt())
      val y1 = min(bmp.height, (fy + fh * 1.3f).toInt())
      var eyes: List<Eye> = emptyList()
      if (x1 - x0 > 16 && y1 - y0 > 16) {   // assez de pixels pour ML Kit
        val crop = Bitmap.createBitmap(bmp, x0, y0, x1 - x0, y1 - y0)
        // Shifts the eyes back to input coordinates, then drops eyes from neighbouring faces
        // caught in the margin.
        eyes = findMlKit(crop)
          .map { Eye(it.x + x0, it.y + y0, it.irisRadius) }
          // ne garde que les yeux situés dans la boîte du visage
          .filter { it.x in fx..(fx + fw) && it.y in fy..(fy + fh) }
      }
      if (eyes.isEmpty()) {
        // repli : ses 2 points oculaires ML Kit
        val r = fw * 0.045f
        eyes = listOfNotNull(face.getLandmark(FaceLandmark.LEFT_EYE), face.getLandmark(FaceLandmark.RIGHT_EYE))
          .map { Eye(it.position.x * up, it.position.y * up, r) }
          .sortedBy { it.x }
      }
      if (eyes.isNotEmpty()) {
        // Box area is what findFaces uses to rank candidates.
        result.add(FaceEyes(fx + fw / 2f, fw * fh, eyes, RectF(fx, fy, fx + fw, fy + fh)))
      }
    }
    return result.sortedBy { it.centerX }
  }

  /** Yeux du plus grand visage (voir [findFaces]). */
  fun find(ctx: Context, bmp: Bitmap): List<Eye> =
    findFaces(ctx, bmp, 1).firstOrNull()?.eyes ?: emptyList()

  /**
   * Avec le contexte : MediaPipe FaceMesh (iris) sur JUSQU'À [maxFaces]
   * visages ; ML Kit comble les visages non détectés. Chaque visage est
   * recadré (marge 25 %) et repassé au FaceMesh, puis chaque iris est
   * recentré sur la pupille. Quand les 2 yeux sont trouvés, les coins d'œil
   * mesh (index 33/133 et 362/263) sont joints ([FaceEyes.corners]).
   */
  fun findFaces(ctx: Context, bmp: Bitmap, maxFaces: Int = 2): List<FaceEyes> {
    data class Cand(val box: RectF, val mpIrises: List<FaceMesh.Iris>?, val mlKitEyes: List<Eye>?)

    // 1) MediaPipe FaceMesh (anatomie, précis + coins d'œil), 2 visages
    val out = FaceMesh.detect(ctx, bmp, 2, 1600).map {
      Cand(RectF(it.minX, it.minY, it.maxX, it.maxY), it.irises, null)
    }.toMutableList()

    // 2) ML Kit si FaceMesh a trouvé moins de [maxFaces] visages ;
    //    les visages déjà couverts sont ignorés
    if (out.size < maxFaces) {
      val extra = findFacesMlKit(bmp, maxFaces)
      for (e in extra) {
        // ML Kit faces that overlap a FaceMesh box are treated as the same face and skipped.
        if (out.any { overlaps(it.box, e.box) }) continue
        out.add(Cand(e.box, null, e.eyes))
      }
    }

    val result = mutableListOf<FaceEyes>()
    // FaceMesh and ML Kit candidates compete on box area for the maxFaces slots.
    for (cand in out.sortedByDescending { it.box.width() * it.box.height() }.take(maxFaces)) {
      val bb = cand.box
      // marge de 25 % autour de la boîte
      val x0 = max(0, (bb.left - bb.width() * 0.25f).toInt())
      val y0 = max(0, (bb.top - bb.height() * 0.25f).toInt())
      val x1 = min(bmp.width, (bb.right + bb.width() * 0.25f).toInt())
      val y1 = min(bmp.height, (bb.bottom + bb.height() * 0.25f).toInt())
      val cw = x1 - x0; val ch = y1 - y0
      var irises: List<FaceMesh.Iris>? = null
      var corners: List<Pair<PointF, PointF>>? = null   // coins d'œil (image complète)
      if (cw > 24 && ch > 24) {
        val crop = Bitmap.createBitmap(bmp, x0, y0, cw, ch)
        val m = FaceMesh.detect(ctx, crop, 1, 768).firstOrNull()
        // Shifts the crop-relative irises back to input coordinates.
        irises = m?.irises?.map { FaceMesh.Iris(it.x + x0, it.y + y0, it.r) }
        // coins d'œil : (33/133) et (362/263), chacun ordonné de gauche à droite
        corners = m?.points?.let { p ->
          listOf(
            PointF(p[33].x + x0, p[33].y + y0) to PointF(p[133].x + x0, p[133].y + y0),
            PointF(p[362].x + x0, p[362].y + y0) to PointF(p[263].x + x0, p[263].y + y0)
          ).map { (a, b) -> if (a.x <= b.x) a to b else b to a }.sortedBy { it.first.x }
        }
      }
      // If the crop pass found nothing, the irises from the full-image pass are used.
      if (irises == null) irises = cand.mpIrises
      var eyes = if (irises != null)
          irises.map { refine(bmp, it) }
        else cand.mlKitEyes ?: run {
          // repli : ML Kit sur le recadrage
          if (cw > 16 && ch > 16) {
            val crop = Bitmap.createBitmap(bmp, x0, y0, cw, ch)
            findMlKit(crop).map { Eye(it.x + x0, it.y + y0, it.irisRadius) }
          } else emptyList()
        }
      if (eyes.isNotEmpty())
        // Corners are attached only when exactly two eyes were found.
        result.add(FaceEyes(bb.centerX(), bb.width() * bb.height(), eyes.sortedBy { it.x }, bb,
          corners?.takeIf { eyes.size == 2 }))
    }
    return result.sortedBy { it.centerX }
  }

  /** Chevauchement notable : même visage vu par 2 moteurs ? */
  private fun overlaps(a: RectF, b: RectF): Boolean {
    val inter = RectF()
    if (!inter.setIntersect(a, b)) return false
    val ia = inter.width() * inter.height()
    // Same face if the intersection exceeds 30 % of the smaller box. For example, a 50 × 50 box
    // inside a 100 × 100 box gives 2500 > 750.
    return ia > 0.30f * minOf(a.width() * a.height(), b.width() * b.height())
  }

  /**
   * ANCRE FaceMesh, puis recentre vers le plus sombre (pupille), le
   * déplacement étant borné à 15 % du rayon. Toujours LOGGUÉ (filtre
   * logcat « IrisZoom »).
   */
  private fun refine(bmp: Bitmap, iris: FaceMesh.Iris): Eye {
    var fx = iris.x; var fy = iris.y
    val dark = refineDark(bmp, iris)
    if (dark != null) {
      val dx = dark.first - iris.x; val dy = dark.second - iris.y
      val d = sqrt(dx * dx + dy * dy)
      val maxMove = 0.15f * iris.r   // ne bouge jamais > 15 % du rayon
      // Shrinks the move along the same direction. For example, r = 20 gives maxMove 3, and a pull
      // of d = 6 gives k = 0.5, a 3 px move.
      val k = if (d > maxMove) maxMove / d else 1f
      fx = iris.x + dx * k; fy = iris.y + dy * k
    }
    Log.d(TAG, "iris mp=%.1f,%.1f r=%.1f final=%.1f,%.1f".format(
      Locale.US, iris.x, iris.y, iris.r, fx, fy))
    return Eye(fx, fy, iris.r)
  }

  /** Recentre sur le noir local (pupille) ; null si rien de sombre. */
  private fun refineDark(bmp: Bitmap, iris: FaceMesh.Iris): Pair<Float, Float>? {
    val search = iris.r * 0.6f
    // A search radius under 2 px (iris radius under about 3.3 px) is too small to sample.
    if (search < 2f) return null
    val x0 = max(0, (iris.x - search).toInt())
    val x1 = min(bmp.width - 1, (iris.x + search).toInt() + 1)
    val y0 = max(0, (iris.y - search).toInt())
    val y1 = min(bmp.height - 1, (iris.y + search).toInt() + 1)
    val w = x1 - x0 + 1; val h = y1 - y0 + 1
    if (w < 3 || h < 3) return null
    val pix = IntArray(w * h)
    bmp.getPixels(pix, 0, w, x0, y0, w, h)
    val lum = IntArray(pix.size) { i ->
      val p = pix[i]; ((p shr 16 and 255) * 299 + (p shr 8 and 255) * 587 + (p and 255) * 114) / 1000
    }
    // Médiane LOCALE du disque : le fond réel sous l'iris.
    val mask = BooleanArray(lum.size)
    val discVals = ArrayList<Int>()
    for (j in 0 until h) for (i in 0 until w) {
      val dx = x0 + i + 0.5f - iris.x; val dy = y0 + j + 0.5f - iris.y
      if (dx * dx + dy * dy <= search * search) {
        mask[j * w + i] = true; discVals.add(lum[j * w + i])
      }
    }
    if (discVals.size < 8) return null
    discVals.sort()
    val med = discVals[discVals.size / 2]
    // The "dark" cut sits above the local median by at least 40. For example, median 100 gives 100
    // + 62 = 162, and median 200 gives 200 + max(40, 22) = 240.
    val cut = med + max(40, ((255 - med) * 0.4f).toInt())   // seuil « noir » relatif au fond local
    val darkVals = discVals.filter { it < cut }
    if (darkVals.size < 8) return null
    // The 35th percentile of the dark pixels. Only pixels strictly below it get weight (pupThr −
    // v), so roughly the darkest third drive the centroid.
    val pupThr = darkVals[(darkVals.size * 0.35f).toInt()]
    var sw = 0.0; var sx = 0.0; var sy = 0.0
    for (j in 0 until h) for (i in 0 until w) {
      if (!mask[j * w + i]) continue
      val v = lum[j * w + i]
      if (v >= cut) continue
      val wgt = (pupThr - v).toDouble()
      if (wgt <= 0) continue
      sw += wgt; sx += wgt * (x0 + i + 0.5); sy += wgt * (y0 + j + 0.5)
    }
    return if (sw > 0) Pair((sx / sw).toFloat(), (sy / sw).toFloat()) else null
  }

  /**
   * Chemin ML Kit (repli) : dans le contour de l'œil, cherche la zone la plus
   * sombre (moyenne de boîte), pondérée par l'écart au centre du contour,
   * puis recentre sur la pupille. Rayon d'iris estimé à 21 % de la largeur
   * de l'œil.
   */
  private fun refineInContour(bmp: Bitmap, pts: List<PointF>): Eye {
    val minX = pts.minOf { it.x }; val maxX = pts.maxOf { it.x }
    val minY = pts.minOf { it.y }; val maxY = pts.maxOf { it.y }
    val eyeW = maxX - minX; val eyeH = maxY - minY
    val r = eyeW * 0.21f
    val cx = (minX + maxX) / 2f; val cy = (minY + maxY) / 2f

    val bx0 = max(0, minX.toInt()); val by0 = max(0, minY.toInt())
    val bx1 = min(bmp.width - 1, maxX.toInt()); val by1 = min(bmp.height - 1, maxY.toInt())
    val w = bx1 - bx0 + 1; val h = by1 - by0 + 1
    // If the contour box is too small to search, the result is the contour centre with the
    // width-based radius.
    if (w < 6 || h < 4) return Eye(cx, cy, r)

    val pix = IntArray(w * h)
    bmp.getPixels(pix, 0, w, bx0, by0, w, h)
    // Intégrale d'image : la recherche compare des luminances MOYENNES de
    // boîte ; les reflets ponctuels ne suffisent pas à attirer le curseur.
    val sw = w + 1
    val integral = LongArray(sw * (h + 1))
    val lum = IntArray(w * h)
    for (y in 0 until h) {
      var row = 0L
      for (x in 0 until w) {
        val p = pix[y * w + x]
        val l = ((p shr 16 and 255) * 299 + (p shr 8 and 255) * 587 + (p and 255) * 114) / 1000
        lum[y * w + x] = l; row += l
        // The table has an extra zero row and column. Each cell is the cell above plus the running
        // sum of the current row, so cell (y+1, x+1) holds the sum of lum over [0, x] × [0, y].
        integral[(y + 1) * sw + x + 1] = integral[y * sw + x + 1] + row
      }
    }

    // Luminance moyenne de la boîte [x0, x1) × [y0, y1), bornée à l'image ; 255 si vide.
    fun boxMean(x0: Int, y0: Int, x1: Int, y1: Int): Double {
      val left = max(0, x0); val top = max(0, y0)
      val right = min(w, x1); val bottom = min(h, y1)
      // An empty box scores 255, the brightest value, so a box clipped away entirely can never win
      // the darkest search.
      if (right <= left || bottom <= top) return 255.0
      // Inclusion–exclusion on the padded table gives the box sum in four reads. For example, a 3
      // × 3 box summing to 900 has a mean of 100.
      val s = integral[bottom * sw + right] - integral[top * sw + right] -
        integral[bottom * sw + left] + integral[top * sw + left]
      return s.toDouble() / ((right - left) * (bottom - top))
    }

    // Cherche le coin le plus sombre (MOYENNE de boîte via l'intégrale), pondéré
    // par l'écart normalisé au centre du contour ; les reflets (moyennés par la
    // boîte) sont négligés.
    val half = max(1, (min(r, eyeH / 2f) * 0.6f).toInt())
    val step = max(1, half / 4)
    var bestX = cx; var bestY = cy; var bestScore = Double.MAX_VALUE
    for (y in 0 until h step step) {
      for (x in 0 until w step step) {
        val xf = bx0 + x + 0.5f; val yf = by0 + y + 0.5f
        if (!inside(pts, xf, yf)) continue
        val nx = (xf - cx) / eyeW; val ny = (yf - cy) / max(1f, eyeH)
        // Darkness is weighted by normalised distance from the contour centre. At the horizontal
        // edge nx = 0.5, so the factor is 1 + 0.25 × 0.35 = 1.0875.
        val score = boxMean(x - half, y - half, x + half + 1, y + half + 1) *
          ((nx * nx + ny * ny) * 0.35 + 1.0)
        if (score < bestScore) { bestScore = score; bestX = xf; bestY = yf }
      }
    }
    // Affinage au vrai noyau de la pupille : le coin le plus sombre n'en est
    // pas forcément le centre.
    return centerOnPupil(pts, lum, bx0, by0, w, h, eyeH, r, bestX, bestY, ::boxMean)
  }

  /**
   * Recentre le curseur sur la pupille : les reflets (clairs par rapport à
   * leur voisinage) sont masqués, puis barycentre itéré des pixels plus
   * sombres que la médiane d'un disque (rayon d'iris, puis 0,6 × rayon),
   * hors de la bande haute du contour (paupière). Conserve le point de
   * départ si le résultat sort du contour.
   */
  private fun centerOnPupil(
    pts: List<PointF>, lum: IntArray, bx0: Int, by0: Int, w: Int, h: Int,
    eyeH: Float, rPx: Float, startX: Float, startY: Float,
    boxMean: (Int, Int, Int, Int) -> Double
  ): Eye {
    val n = w * h
    val insid = BooleanArray(n); val insUp = BooleanArray(n)
    val dy = 0.05f * eyeH
    for (j in 0 until h) for (i in 0 until w) {
      val x = bx0 + i + 0.5f; val y = by0 + j + 0.5f
      val ins = inside(pts, x, y)
      insid[j * w + i] = ins
      // A pixel counts only if the point 5 % of the eye height above it is also inside the
      // contour. This drops the top band under the upper lid from the centroid.
      insUp[j * w + i] = ins && inside(pts, x, y - dy)
    }
    // Contraste LOCAL : les reflets sont nettement plus clairs que leur voisinage.
    val rc = max(2, (0.35f * rPx).toInt())
    val lum2 = lum.copyOf()
    val glass = BooleanArray(n)
    for (j in 0 until h) for (i in 0 until w) {
      val v = lum[j * w + i]
      // Glare means brighter than 120 and more than 1.8 × the local box mean. For example, a local
      // mean of 80 gives a threshold of 144.
      if (v > 120 && v > boxMean(i - rc, j - rc, i + rc + 1, j + rc + 1) * 1.8) glass[j * w + i] = true
    }
    // Les reflets prennent la valeur du 20e centile du disque (hors reflets)
    // autour du point de départ.
    val rE2 = rPx * rPx
    run {
      val vals = ArrayList<Int>()
      for (j in 0 until h) for (i in 0 until w) {
        val dx = bx0 + i + 0.5f - startX; val dy = by0 + j + 0.5f - startY
        if (insid[j * w + i] && !glass[j * w + i] && dx * dx + dy * dy <= rE2) vals.add(lum[j * w + i])
      }
      if (vals.isNotEmpty()) {
        // Index size/5 is the 20th percentile of the non-glare disc. If the disc is empty, glare
        // pixels keep their own brightness.
        vals.sort(); val anchor = vals[vals.size / 5]      // 20e centile
        for (k in lum2.indices) if (glass[k]) lum2[k] = anchor
      }
    }
    var cx = startX; var cy = startY
    // 5 passes au rayon d'iris, puis 4 à 0,6 × rayon
    for ((fr, nPasses) in listOf(Pair(rPx, 5), Pair(0.6f * rPx, 4))) {
      for (pass in 0 until nPasses) {
        val r2 = fr * fr
        // The disc's bounding window is clamped to the pixel buffer.
        val i0 = max(0, (cx - fr - bx0).toInt()); val i1 = min(w - 1, (cx + fr - bx0).toInt() + 1)
        val j0 = max(0, (cy - fr - by0).toInt()); val j1 = min(h - 1, (cy + fr - by0).toInt() + 1)
        val vals = ArrayList<Int>()
        for (j in j0..j1) for (i in i0..i1) {
          val k = j * w + i
          val dx = bx0 + i + 0.5f - cx; val dy2 = by0 + j + 0.5f - cy
          if (insUp[k] && dx * dx + dy2 * dy2 <= r2) vals.add(lum2[k])
        }
        // With fewer than 4 samples this pass is skipped and the centre stays put.
        if (vals.size < 4) continue
        vals.sort()
        val med = vals[vals.size / 2]                      // médiane du disque
        var sw = 0.0; var sx = 0.0; var sy = 0.0
        for (j in j0..j1) for (i in i0..i1) {
          val k = j * w + i
          val x = bx0 + i + 0.5f; val y = by0 + j + 0.5f
          val dx = x - cx; val dy2 = y - cy
          if (!insUp[k] || dx * dx + dy2 * dy2 > r2) continue
          // Only pixels strictly darker than the disc median pull the centre, each weighted by how
          // much darker it is.
          val wgt = (med - lum2[k]).toDouble()
          if (wgt <= 0) continue
          sw += wgt; sx += x * wgt; sy += y * wgt
        }
        if (sw > 0) { cx = (sx / sw).toFloat(); cy = (sy / sw).toFloat() }
      }
    }
    // hors du contour : on garde le point de départ
    if (!inside(pts, cx, cy)) {
      cx = startX; cy = startY
    }
    return Eye(cx, cy, rPx)
  }

  private fun inside(poly: List<PointF>, x: Float, y: Float): Boolean {
    var c = false; var j = poly.size - 1
    for (i in poly.indices) {
      val a = poly[i]; val b = poly[j]
      // Ray-casting parity test: each edge that straddles the horizontal line through y, with its
      // crossing to the right of x, flips the result. The strict `> y` tests make the two ends
      // differ whenever this division runs, so it never divides by zero, and horizontal edges are
      // skipped.
      if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) c = !c
      j = i
    }
    return c
  }

  private const val TAG = "IrisZoom"
  private const val DETECT_MAX = 1600
}
