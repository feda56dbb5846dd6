/*
 * Shows a photo full screen, replaces it on a worker thread with a marked version, and can arm a
 * timed reveal of either a post-it layer or lens layers, a deferred print and a gallery save.
 * onCreate loads the bitmap, starts the worker that calls setupPostit or Marker.mark followed by
 * print and setupEffect, and wires long-press gestures. The tap handlers installed by setupPostit
 * and setupEffect call startEffect, which waits for the configured delay and then fades the layers
 * in. Fields such as reflects, dragLens, postitLayer, printWaiting and savedUri are written on
 * worker threads and read by UI handlers. show sends each produced bitmap to the view and,
 * depending on prefs and the armed extra, to saveToGallery, which reuses savedUri so that later
 * saves overwrite the same gallery entry.
 */
package fr.braretia.iris

import android.app.Activity
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

/** Affiche une image en plein écran. */
class ViewerActivity : Activity() {

    private lateinit var view: ZoomImageView
    private lateinit var root: FrameLayout

    private lateinit var card: Card
    /**
     * Full decoded photo, assigned before the worker starts; every render, lens and post-it is
     * built from it, never from current.
     */
    private lateinit var original: Bitmap
    private var current: Bitmap? = null
    /**
     * Eyes found by Marker; the first one's iris radius sizes the eyes placed by hand.
     */
    private var detected: List<Eye> = emptyList()
    private lateinit var prefs: Prefs

    /**
     * Gallery entry created by the first successful save; it stays null until then, so scheduling
     * and printing that run earlier get no uri.
     */
    private var savedUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)

        card = CardIO.get(intent)
        view = ZoomImageView(this).apply { setBackgroundColor(Color.BLACK) }
        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        root.addView(view)
        setContentView(root)

        // The view hierarchy is built before the extras are checked; a missing path or a failed
        // load finishes the activity before any worker starts.
        val path = intent.getStringExtra(EXTRA_FILE) ?: run { finish(); return }
        val bmp = Photos.loadOriented(path, 24_000_000L) ?: run { finish(); return }
        original = bmp
        view.setBitmap(bmp, animateIn = false)

        // The post-it path excludes marking; print and setupEffect run after show has saved
        // synchronously on this thread, so savedUri already holds the entry when they read it.
        Thread {
            if (!Licence.canMark(this)) return@Thread

            if (prefs.postitEnabled) {
                setupPostit()
                return@Thread
            }

            // A null result ends the worker, leaving the unmarked photo on screen.
            val result = Marker.mark(this, original, card, prefs) ?: return@Thread
            detected = result.eyes
            show(result.bitmap)
            if (prefs.printEnabled) print(result)
            if (prefs.delayedEffect) setupEffect(result)
        }.start()

        // effet affiché à l'écran : barre neutre en haut de la photo
        if (prefs.delayedEffect && prefs.glassesWhere == Prefs.GLASSES_VIEWER) {
            // The bar is added after the image view, so the FrameLayout draws it on top.
            neutralBar(path)
        }
        // pression longue : saisit un verre, sinon pose un œil à l'endroit touché
        view.onLongPressImage = { x, y ->
            val idx = reflects.indexOfFirst { it.lens.contains(x, y) }
            if (prefs.glassesEnabled && idx >= 0 && !effectStarted) {
                // Grabbing a lens takes priority, but only with glasses enabled, a lens under the
                // point and the effect not yet started; otherwise a point inside the bitmap bounds
                // places an eye.
                dragLens = idx
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            } else if (x in 0f..original.width.toFloat() && y in 0f..original.height.toFloat()) {
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                // Without a detected eye the radius is 1.3 % of the longer side, e.g. 52 px for a
                // 4000×3000 photo.
                val r = detected.firstOrNull()?.irisRadius
                    ?: (max(original.width, original.height) * 0.013f)
                Thread { placeManually(Eye(x, y, r)) }.start()
            }
        }
    }

    /**
     * Runs on the worker thread; the layer is computed here and only handed to the UI thread at
     * the end.
     */
    private fun setupPostit() {
        // visages à éviter pour placer le post-it (aucun si la détection échoue)
        val faces = try {
            PupilFinder.findFaces(this, original, 4)
        } catch (e: Exception) {
            emptyList()
        }
        val text = PostIt.textFor(card, prefs)
        val boxes = PostIt.faceBoxes(faces)
        val layer = PostIt.make(original, text, prefs, boxes)

        // en galerie : le post-it est programmé sur la photo enregistrée
        if (prefs.glassesWhere == Prefs.GLASSES_GALLERY) {
            show(original)
            savedUri?.let {
                Layers.scheduleGallery(this, original, listOf(layer),
                    Vanish.Entry(emptyList(), listOf(it)), prefs.postitDelaySec, "Post-it",
                    prefs.postitFadeSec * 1000L,
                    if (prefs.postitVanish) prefs.postitVanishSec else -1)
            }
            return
        }
        // A tap first fires a pending tap-triggered print, then starts the reveal.
        runOnUiThread {
            postitLayer = layer
            view.onTapImage = { _, _ ->
                if (printWaiting && prefs.printTrigger == 1) firePrint()
                startEffect()
            }
        }
    }

    /**
     * Returns without installing any tap handler when no face info exists or Glasses.prepare finds
     * no lens.
     */
    private fun setupEffect(r: Marker.Result) {
        if (r.faceInfo.isEmpty()) return
        val found = Glasses.prepare(original, r.faceInfo, card, prefs)
        if (found.isEmpty()) return

        // en galerie : l'effet est programmé sur la photo enregistrée
        if (prefs.glassesWhere == Prefs.GLASSES_GALLERY) {
            // Without a saved gallery entry nothing is scheduled.
            val e = Vanish.Entry(emptyList(), listOf(savedUri ?: return))
            Glasses.scheduleGallery(this, original, found, e, prefs.glassesDelaySec)
            return
        }

        // The drag and pinch handlers act only while dragLens holds an index set by a long press;
        // each change redraws the outlines in non-debug form.
        runOnUiThread {
            reflects = found
            if (prefs.glassesDebug) {
                view.overlays = outlines(debug = true)
            }

            // après une pression longue sur un verre, glisser le déplace
            view.onDragAfterLongPress = { dx, dy ->
                if (dragLens >= 0) {
                    val r = reflects[dragLens]
                    // The lens is reassigned; startEffect rebuilds every Reflect whose dirty flag
                    // is set before showing it.
                    r.lens = r.lens.moved(dx, dy)
                    view.overlays = outlines(debug = false)
                }
            }

            // de même, pincer le redimensionne
            view.onPinchAfterLongPress = { f ->
                if (dragLens >= 0) {
                    val r = reflects[dragLens]
                    r.lens = r.lens.scaled(f)
                    view.overlays = outlines(debug = false)
                }
            }

            // toucher la photo lance l'effet (et l'impression en attente)
            view.onTapImage = { _, _ ->
                if (printWaiting && prefs.printTrigger == 1) firePrint()
                startEffect()
            }
        }
    }

    /**
     * Pairs each lens outline with its box, the form view.overlays takes.
     */
    private fun outlines(debug: Boolean) =
        reflects.map { it.outline(debug) to it.lensBox() }

    /**
     * Empty until setupEffect fills it on the UI thread; startEffect replaces it with rebuilt
     * copies.
     */
    private var reflects: List<Glasses.Reflect> = emptyList()
    // verre saisi par la pression longue (-1 : aucun)
    private var dragLens = -1
    /**
     * One-shot latch: once set, startEffect returns at once and long presses no longer grab
     * lenses.
     */
    private var effectStarted = false
    // calque du post-it, affiché au toucher
    private var postitLayer: Pair<Bitmap, RectF>? = null

    /**
     * A post-it layer takes precedence over lenses; with neither, a tap does nothing and the latch
     * stays unset.
     */
    private fun startEffect() {
        if (effectStarted) return
        if (reflects.isEmpty() && postitLayer == null) return
        effectStarted = true
        dragLens = -1

        val src = original
        // The delay counts from the tap, so time spent rebuilding edited lenses is part of the
        // wait.
        val started = SystemClock.uptimeMillis()
        Thread {
            // les verres modifiés à la main sont recalculés
            reflects = reflects.map { r ->
                if (r.dirty) {
                    Glasses.Reflect(src, r.lens, r.text, r.card, prefs)
                } else r
            }

            val postit = postitLayer
            val lenses = if (postit != null) listOf(postit) else reflects.map { it.layer to it.box }
            // With a 3 s delay and 2 s fade, wait is 3000 ms and ramp is 2000 ms.
            val wait = (if (postit != null) prefs.postitDelaySec else prefs.glassesDelaySec) * 1000L
            val ramp = (if (postit != null) prefs.postitFadeSec else prefs.glassesFadeSec) * 1000L

            runOnUiThread {
                view.overlays = if (postit != null) emptyList()
                    else if (prefs.glassesDebug) outlines(debug = true) else emptyList()
                view.fadeAlpha = 0f
                view.fadeOverlays = lenses
            }

            // Converts the uptime deadline to wall-clock time: started 10000, wait 3000, uptime
            // now 10400 gives currentTimeMillis plus 2600.
            Countdown.await(this, System.currentTimeMillis() + (started + wait - SystemClock.uptimeMillis()))
            val fadeStart = SystemClock.uptimeMillis()
            Log.i("IrisZoom", "Apparition : début ${fadeStart - started} ms après le toucher " +
                "(délai réglé ${wait / 1000} s)")
            // The loop stops early if the activity is finishing, stepping about every 16 ms.
            while (!isFinishing) {
                val t = ((SystemClock.uptimeMillis() - fadeStart).toFloat() / ramp).coerceAtMost(1f)
                // Smoothstep: t 0.25 gives 0.15625, t 0.5 gives 0.5, t 1 gives 1.
                val a = t * t * (3 - 2 * t)  // ease
                runOnUiThread { view.fadeAlpha = a }
                if (t >= 1f) break
                Thread.sleep(16)
            }
            Log.i("IrisZoom", if (postit != null) "Post-it affiché" else "Lunettes : carte affichée (${reflects.size} verres)")

            // image finale enregistrée si la galerie ou l'impression la demande
            if (prefs.saveToGallery || prefs.printEnabled) {
                // keep = true saves the composited still without changing the displayed bitmap.
                show(Layers.still(src, lenses), keep = true)
            }
        }.start()
    }

    /** Barre du haut : retour, date de la photo et icônes. */
    private fun neutralBar(path: String) {
        // Icons come in two forms; only the back icon gets a click action here.
        fun px(dp: Int) = Ui.px(this, dp)

        fun icon(path: String): android.widget.ImageView =
            android.widget.ImageView(this).apply {
                setImageDrawable(Ui.Icon(path, Color.WHITE))
                setPadding(px(10), px(10), px(10), px(10))
            }

        fun icon(path: String, onClick: () -> Unit): android.widget.ImageView =
            icon(path).apply { setOnClickListener { onClick() } }

        val bar = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.argb(150, 0, 0, 0))
            setPadding(px(8), px(6), px(8), px(6))
        }
        bar.addView(icon(IC_BACK) { finish() },
            android.widget.LinearLayout.LayoutParams(px(44), px(44)))
        bar.addView(TextView(this).apply {
            // The date is the file's last-modified time, formatted in French.
            text = SimpleDateFormat("d MMM yyyy  HH:mm", Locale.FRANCE)
                .format(Date(File(path).lastModified()))
            textSize = 16f; setTextColor(Color.WHITE)
            setPadding(px(6), 0, 0, 0)
        }, android.widget.LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(icon(IC_SHARE),
            android.widget.LinearLayout.LayoutParams(px(44), px(44)))
        bar.addView(icon(IC_STAR),
            android.widget.LinearLayout.LayoutParams(px(44), px(44)))
        bar.addView(icon(IC_MORE),
            android.widget.LinearLayout.LayoutParams(px(44), px(44)))

        root.addView(bar, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.TOP })
    }

    /**
     * Synchronized on the activity, so overlapping long presses render one after another; each
     * render starts from original with this single eye.
     */
    @Synchronized
    private fun placeManually(eye: Eye) {
        // A long press still passes through the licence check, and nothing is drawn when it fails.
        if (!Licence.canMark(this)) return
        val r = CardRenderer.render(original, listOf(eye), card, prefs, allEyes = true)
        show(r)
    }

    // --- impression différée ---

    @Volatile private var printWaiting = false

    /**
     * Runs on the worker thread after show; old print files are cleaned up first, and a null from
     * prepare cancels printing.
     */
    private fun print(r: Marker.Result) {
        Printing.cleanup(this, Printing.KEEP_MS)
        val file = Printing.prepare(this, original, r, card, prefs) ?: return
        val entry = Vanish.Entry(emptyList(), listOfNotNull(savedUri))
        // Trigger 0 prints at once, 3 hands the file to PrintNow.ready without waiting, and any
        // other value stores it and waits for a tap (1) or a volume key (2).
        when (prefs.printTrigger) {
            0 -> runOnUiThread {
                PrintNow.store(this, file, entry)
                firePrint()
            }
            3 -> {
                PrintNow.ready(this, file, entry)
            }
            else -> {
                PrintNow.store(this, file, entry)
                printWaiting = true
            }
        }
        // déclenchement au toucher : sans effet différé, aucun autre geste ne le pose
        if (prefs.printTrigger == 1 && !prefs.delayedEffect) {
            runOnUiThread { view.onTapImage = { _, _ -> if (printWaiting) firePrint() } }
        }
    }

    /**
     * The flag is cleared first so a second tap or key press does not print again; the vanish runs
     * on the UI thread through root's queue.
     */
    private fun firePrint() {
        printWaiting = false
        PrintNow.fire(this, false)
        val delay = prefs.vanishDelaySec
        if (prefs.printVanish && delay >= 0) {
            root.postDelayed({ vanishHere() }, delay * 1000L)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Volume keys are consumed only while a print waits on trigger 2; otherwise they keep
        // their default behaviour.
        if (printWaiting && prefs.printTrigger == 2 &&
            (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            firePrint(); return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun vanishHere() {
        // A zero width means root is not laid out and cannot be captured, so nothing happens.
        if (isFinishing || isDestroyed) return
        val w = root.width
        if (w == 0) return
        val kind = prefs.vanishEffect
        if (kind == Prefs.EFFECT_NONE) { finish(); return }

        // The screen content is snapshotted at root's size and animated by VanishView while the
        // real view is hidden beneath it.
        val bmp = Bitmap.createBitmap(w, root.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val anim = VanishView(this, bmp, kind)
        root.addView(anim, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        view.visibility = View.INVISIBLE

        anim.play {
            anim.visibility = View.INVISIBLE
            // 250 ms after the animation ends, the activity closes with no transition.
            root.postDelayed({
                finish()
                overridePendingTransition(0, 0)
            }, 250L)
        }
    }

    private fun show(result: Bitmap, keep: Boolean = false) {
        // keep = true only saves, and not at all when armed; neither current nor the view changes.
        if (keep) { if (!intent.getBooleanExtra(EXTRA_ARMED, false)) saveToGallery(result); return }

        current = result
        // « armed » : affichage seul, sans enregistrement
        if (intent.getBooleanExtra(EXTRA_ARMED, false)) {
            runOnUiThread { view.setBitmap(result, animateIn = true) }
            return
        }
        runOnUiThread { view.setBitmap(result, animateIn = true) }

        // A save is needed for the gallery option, for printing (its entry holds the uri) and for
        // effects scheduled on the gallery photo.
        val keep = prefs.saveToGallery ||
            prefs.printEnabled ||
            (prefs.delayedEffect && prefs.glassesWhere == Prefs.GLASSES_GALLERY)
        if (!keep) return

        saveToGallery(result)
    }

    @Synchronized
    private fun saveToGallery(result: Bitmap) {
        // Below Android Q nothing is written, so savedUri stays null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        try {
            // Only the latest version of the photo is kept in the gallery: it is written over the
            // saved one, whose uri a print or a scheduled effect may already hold.
            val name = "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "$name.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera")
            }
            // Only the first call inserts, so the file name keeps the time of the first save; "wt"
            // truncates before each rewrite.
            val uri = savedUri ?: contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return
            contentResolver.openOutputStream(uri, "wt")?.use { result.compress(Bitmap.CompressFormat.JPEG, Photos.JPEG_QUALITY, it) }
            // Any exception leaves savedUri as it was and the failure silent.
            savedUri = uri
        } catch (_: Exception) {
        }
    }

    companion object {
        /**
         * EXTRA_FILE carries the image path; when EXTRA_ARMED is true, nothing is saved.
         */
        const val EXTRA_FILE = "file"
        const val EXTRA_ARMED = "armed"

        // flèche retour
        private const val IC_BACK = "M20,11H7.83l5.59,-5.59L12,4l-8,8 8,8 1.41,-1.41L7.83,13H20v-2z"
        // étoile « favori »
        private const val IC_STAR = "M22,9.24l-7.19,-0.62L12,2 9.19,8.63 2,9.24l5.46,4.73L5.82,21 12,17.27 18.18,21l-1.63,-7.03L22,9.24zM12,15.4l-3.76,2.27 1,-4.28 -3.32,-2.88 4.38,-0.38L12,6.1l1.71,4.04 4.38,0.38 -3.32,2.88 1,4.28L12,15.4z"
        // trois points : plus d'actions
        private const val IC_MORE = "M12,8c1.1,0 2,-0.9 2,-2s-0.9,-2 -2,-2 -2,0.9 -2,2 0.9,2 2,2zM12,10c-1.1,0 -2,0.9 -2,2s0.9,2 2,2 2,-0.9 2,-2 -0.9,-2 -2,-2zM12,16c-1.1,0 -2,0.9 -2,2s0.9,2 2,2 2,-0.9 2,-2 -0.9,-2 -2,-2z"
        // partager
        private const val IC_SHARE = "M18,16.08c-0.76,0 -1.44,0.3 -1.96,0.77L8.91,12.7c0.05,-0.23 0.09,-0.46 0.09,-0.7s-0.04,-0.47 -0.09,-0.7l7.05,-4.11c0.54,0.5 1.25,0.81 2.04,0.81 1.66,0 3,-1.34 3,-3s-1.34,-3 -3,-3 -3,1.34 -3,3c0,0.24 0.04,0.47 0.09,0.7L8.04,9.81C7.5,9.31 6.79,9 6,9c-1.66,0 -3,1.34 -3,3s1.34,3 3,3c0.79,0 1.5,-0.31 2.04,-0.81l7.12,4.16c-0.05,0.21 -0.08,0.43 -0.08,0.65 0,1.61 1.31,2.92 2.92,2.92s2.92,-1.31 2.92,-2.92 -1.31,-2.92 -2.92,-2.92z"
    }
}
