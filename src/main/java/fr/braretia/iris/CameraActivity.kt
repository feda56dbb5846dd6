package fr.braretia.iris

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

/**
 * Caméra simple.
 *
 * Au lancement : l'appli Appareil photo du téléphone s'ouvre directement
 * (Camera Intent), l'utilisateur prend sa photo, puis Iris reprend :
 *  • annuler (sans prendre de photo) → on n'ouvre PAS la visionneuse et on ferme ;
 *  • prendre une photo → la visionneuse s'ouvre dessus.
 *
 * Deux modes (réglage) :
 *  - appli Appareil photo du téléphone ;
 *  - caméra intégrée (CameraX), avec déclencheur, galerie et bascule avant / arrière.
 * Si l'appli Appareil photo manque, on bascule aussi sur la caméra intégrée.
 */
class CameraActivity : ComponentActivity() {

    companion object {
        private const val TAG = "IrisZoom"
        private const val STATE_IDLE = 0       // rien en cours
        private const val STATE_ASKING = 1     // demande de permission en cours
        private const val STATE_LAUNCHED = 2   // appli Appareil photo ouverte, on attend son retour
        private const val STATE_IN_APP = 3     // caméra intégrée affichée
        private const val KEY_STATE = "cam_state"
        private const val KEY_PATH = "cam_path"
    }

    private lateinit var prefs: Prefs
    private lateinit var root: FrameLayout
    private lateinit var previewView: PreviewView
    private lateinit var shutter: View
    private var imageCapture: ImageCapture? = null
    private var cameraOk = false
    private var state = STATE_IDLE
    private var pendingPath: String? = null   // chemin attendu de la photo (appli Appareil photo)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        // Sizes are in dp. At a density of 2.0, the 76 dp shutter is 152 px.
        val dp = resources.displayMetrics.density

        root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        previewView = PreviewView(this).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
        root.addView(previewView, FrameLayout.LayoutParams(-1, -1))

        // Déclencheur (visible uniquement en mode caméra intégrée)
        shutter = View(this).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.WHITE)
                setStroke((5 * dp).toInt(), Color.rgb(200, 200, 200))
            }
            setOnClickListener { takePhoto() }
        }
        val shutterLp = FrameLayout.LayoutParams((76 * dp).toInt(), (76 * dp).toInt(), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        shutterLp.bottomMargin = (40 * dp).toInt()
        root.addView(shutter, shutterLp)

        // Galerie (importer une image du téléphone)
        val galleryBtn = roundLabel("🖼", dp) { pickImage.launch("image/*") }
        val galleryLp = FrameLayout.LayoutParams((52 * dp).toInt(), (52 * dp).toInt(), Gravity.BOTTOM or Gravity.START)
        galleryLp.bottomMargin = (52 * dp).toInt()
        galleryLp.leftMargin = (36 * dp).toInt()
        root.addView(galleryBtn, galleryLp)

        // Basculer avant / arrière (mémorisé)
        val flipBtn = roundLabel("⟲", dp) {
            prefs.backCamera = !prefs.backCamera
            // With no camera bound, only the preference changes; the next startCamera uses it.
            if (cameraOk) startCamera()
        }
        val flipLp = FrameLayout.LayoutParams((52 * dp).toInt(), (52 * dp).toInt(), Gravity.BOTTOM or Gravity.END)
        flipLp.bottomMargin = (52 * dp).toInt()
        flipLp.rightMargin = (36 * dp).toInt()
        root.addView(flipBtn, flipLp)

        setContentView(root)

        // Restaure l'état après une recréation (rotation, etc.)
        savedInstanceState?.let {
            state = it.getInt(KEY_STATE, STATE_IDLE)
            pendingPath = it.getString(KEY_PATH)
        }

        if (state == STATE_IN_APP || prefs.mode == Prefs.MODE_IN_APP) {
            showInAppCamera()
            return
        }
        // While the permission dialog or the camera app is open after a recreation, nothing is
        // relaunched; the result is delivered to the callbacks registered on this new instance, so
        // launching again would stack a second request.
        if (state == STATE_ASKING || state == STATE_LAUNCHED) {
            root.visibility = View.INVISIBLE        // on attend le résultat, l'écran reste noir
            return
        }
        // The view stays hidden so the screen stays black while the camera app opens.
        root.visibility = View.INVISIBLE
        if (hasCameraPermission()) launchSystemCamera()
        else { state = STATE_ASKING; askCamera.launch(Manifest.permission.CAMERA) }
    }

    /**
     * State and expected path survive recreation, so a result arriving after a rotation still
     * finds its file and is not mistaken for a cancel.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_STATE, state)
        outState.putString(KEY_PATH, pendingPath)
    }

    private fun hasCameraPermission() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /** Ouvre l'appli Appareil photo du téléphone, qui écrit la photo dans un fichier du cache. */
    private fun launchSystemCamera() {
        val file = File(cacheDir, "photo_${System.currentTimeMillis()}.jpg")
        try {
            val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
            // Path and state are set before launch because the result callback reads them,
            // possibly on a recreated instance.
            pendingPath = file.absolutePath
            state = STATE_LAUNCHED
            takePicture.launch(uri)
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "Aucune appli Appareil photo", e)
            showInAppCamera()
        } catch (e: SecurityException) {            // appli Appareil photo refusée par le système
            Log.e(TAG, "Appli Appareil photo refusée", e)
            showInAppCamera()
        } catch (e: IllegalArgumentException) {     // FileProvider mal configuré
            Log.e(TAG, "FileProvider", e)
            showInAppCamera()
        }
    }

    /** Bascule sur la caméra intégrée (mode choisi, ou repli si l'appli système manque). */
    private fun showInAppCamera(askPermission: Boolean = true) {
        state = STATE_IN_APP
        pendingPath = null
        root.visibility = View.VISIBLE
        if (hasCameraPermission()) startCamera()
        else if (askPermission) askCamera.launch(Manifest.permission.CAMERA)
    }

    private fun roundLabel(t: String, dp: Float, onClick: () -> Unit): TextView = TextView(this).apply {
        text = t; textSize = 22f; gravity = Gravity.CENTER; setTextColor(Color.WHITE)
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.argb(90, 255, 255, 255)) }
        setOnClickListener { onClick() }
    }

    // ---- Permission ----
    private val askCamera = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (state == STATE_ASKING) {
            if (granted) launchSystemCamera()
            else {
                Toast.makeText(this, Tr.s("Autorisez l'appareil photo"), Toast.LENGTH_LONG).show()
                // Without this flag a refusal would trigger another request, then another refusal,
                // in a loop.
                showInAppCamera(askPermission = false)      // sans redemander la permission
            }
        } else if (granted) {                               // autorisé depuis la caméra intégrée
            startCamera()
        } else {
            Toast.makeText(this, Tr.s("Autorisez l'appareil photo"), Toast.LENGTH_LONG).show()
        }
    }

    // ---- Appli Appareil photo ----
    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = pendingPath?.let { File(it) }
        state = STATE_IDLE
        pendingPath = null
        // All three must hold: a saved result, an existing file and a non-zero length. Otherwise
        // the photo counts as cancelled.
        if (file != null && file.exists() && file.length() > 0 && saved) openViewer(file)
        else {
            // Photo annulée ou fichier vide : on jette le fichier.
            file?.delete()
        }
        // The activity always closes after the camera app returns; a photo is handed to the viewer
        // first.
        finish()
    }

    // ---- CameraX (caméra intégrée) ----
    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so binding and the toasts happen on the UI
        // thread.
        future.addListener({
            try {
                val provider = future.get()
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                val capture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY).build()
                val wanted = if (prefs.backCamera) CameraSelector.DEFAULT_BACK_CAMERA
                             else CameraSelector.DEFAULT_FRONT_CAMERA
                val other = if (prefs.backCamera) CameraSelector.DEFAULT_FRONT_CAMERA
                            else CameraSelector.DEFAULT_BACK_CAMERA
                // Clearing earlier bindings lets a flip replace the previous camera instead of
                // binding a second one.
                provider.unbindAll()
                try {
                    provider.bindToLifecycle(this, wanted, preview, capture)
                } catch (e: Exception) {
                    // La caméra choisie est indisponible : on essaie l'autre.
                    Log.e(TAG, "Caméra ${if (prefs.backCamera) "arrière" else "frontale"} indisponible, essai de l'autre", e)
                    // Nothing from the failed attempt stays bound before the other lens is tried.
                    provider.unbindAll()
                    provider.bindToLifecycle(this, other, preview, capture)
                }
                imageCapture = capture
                cameraOk = true
            } catch (e: Exception) {
                Log.e(TAG, "CameraX indisponible", e)
                cameraOk = false
                imageCapture = null
                Toast.makeText(
                    this,
                    Tr.s("Appareil photo indisponible : choisissez une photo dans la galerie"),
                    Toast.LENGTH_LONG
                ).show()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun takePhoto() {
        val capture = imageCapture ?: run {             // pas de caméra : la galerie prend le relais
            pickImage.launch("image/*")
            return
        }
        // Re-enabled in both save callbacks, so at most one capture runs at a time.
        shutter.isEnabled = false                       // évite les doubles prises
        shutter.animate().scaleX(0.85f).scaleY(0.85f).setDuration(80).withEndAction {
            shutter.animate().scaleX(1f).scaleY(1f).setDuration(80).start()
        }.start()
        // Names come from the clock in milliseconds, so two files collide only if created in the
        // same millisecond.
        val file = File(cacheDir, "photo_${System.currentTimeMillis()}.jpg")
        capture.takePicture(ImageCapture.OutputFileOptions.Builder(file).build(),
            ContextCompat.getMainExecutor(this), object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(r: ImageCapture.OutputFileResults) { shutter.isEnabled = true; openViewer(file) }
                override fun onError(e: ImageCaptureException) {
                    shutter.isEnabled = true
                    Toast.makeText(this@CameraActivity, Tr.s("Échec de la photo"), Toast.LENGTH_SHORT).show()
                }
            })
    }

    // ---- Galerie : recopie l'image choisie vers le cache, puis la visionneuse ----
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) importAndOpen(uri)
    }

    private fun importAndOpen(uri: Uri) {
        // The copy runs off the main thread; opening the viewer and the toast go back to it.
        Thread {
            try {
                val file = File(cacheDir, "import_${System.currentTimeMillis()}.jpg")
                // A null stream throws here, and the catch below turns it into the error toast.
                contentResolver.openInputStream(uri)!!.use { input ->
                    file.outputStream().use { output -> input.copyTo(output) }
                }
                runOnUiThread { openViewer(file) }
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(this, Tr.s("Image illisible"), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    // ---- Suite commune : efface les autres photos du cache et ouvre la visionneuse,
    //      en lui transmettant aussi les extras reçus par cette activité. ----
    private fun openViewer(file: File) {
        // Every other .jpg in the cache is deleted, so only the displayed photo is kept. Imports
        // are named .jpg too, whatever their real type, so they are covered.
        cacheDir.listFiles()?.filter { it.name.endsWith(".jpg") && it != file }?.forEach { it.delete() }
        // The extras this activity received are passed on to the viewer with the file path.
        startActivity(Intent(this, ViewerActivity::class.java).putExtra(ViewerActivity.EXTRA_FILE, file.absolutePath).putExtras(intent))
    }
}
