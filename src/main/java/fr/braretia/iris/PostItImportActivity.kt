package fr.braretia.iris

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File

/**
 * Import d'un vrai post-it comme modèle : une photo (appareil photo, galerie, ou un fichier pour
 * les tests automatisés), la détection du post-it, son dépliage, puis son enregistrement.
 * Le nouveau modèle devient celui des post-it : son image remplace le post-it dessiné.
 *
 * Extras : "source" = "camera" ou "gallery", ou "path" = un fichier, importé sans étape.
 */
class PostItImportActivity : Activity() {

    private lateinit var status: TextView
    private lateinit var image: ImageView
    /** Fichier attendu de l'appareil photo (gardé si l'écran est recréé). */
    private var pendingPath: String? = null

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        Tr.init(this)
        fun px(v: Int) = Ui.px(this, v)
        status = TextView(this).apply { textSize = 15f; setTextColor(Ui.TEXT); setPadding(0, px(8), 0, px(8)) }
        image = ImageView(this).apply { adjustViewBounds = true }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(18), px(36), px(18), px(24))
        }
        root.addView(Ui.card(this).apply {
            addView(Ui.title(context, "Importer un post-it",
                "M19,3H5c-1.1,0 -2,0.9 -2,2v14c0,1.1 0.9,2 2,2h10l6,-6V5c0,-1.1 -0.9,-2 -2,-2zM14,19.5V14h5.5L14,19.5z"))
            addView(Ui.hint(context, "Photographiez un vrai post-it déjà écrit, de face, sur un fond uni."))
            addView(status)
            addView(image, LinearLayout.LayoutParams(-1, -2))
        })
        if (intent.getStringExtra("path") == null) root.addView(Ui.secondary(this, "Autre photo") { start() },
            Ui.buttonParams(this).apply { bottomMargin = px(10) })
        root.addView(Ui.primary(this, "Terminé") { finish() }, Ui.buttonParams(this))
        setContentView(ScrollView(this).apply { setBackgroundColor(Ui.BG); addView(root) })
        window.statusBarColor = Ui.BG
        window.navigationBarColor = Ui.BG

        pendingPath = b?.getString(KEY_PATH)
        // Écran recréé : le sélecteur est déjà ouvert, son résultat arrivera.
        if (b == null) start()
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putString(KEY_PATH, pendingPath)
    }

    private fun start() {
        val path = intent.getStringExtra("path")
        when {
            path != null -> import { File(path) }
            intent.getStringExtra("source") != "camera" -> gallery()
            checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED -> camera()
            // L'appli Appareil photo est refusée tant que l'autorisation manque.
            else -> requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
        }
    }

    /** Ouvre l'appli Appareil photo, qui écrit la photo dans un fichier du cache. */
    private fun camera() {
        val file = File(cacheDir, "postit_${System.currentTimeMillis()}.jpg")
        try {
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            pendingPath = file.absolutePath
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQ_CAMERA)
        } catch (e: ActivityNotFoundException) {     // pas d'appareil photo : la galerie
            gallery()
        } catch (e: SecurityException) {
            gallery()
        }
    }

    private fun gallery() {
        try {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ_GALLERY)
        } catch (e: ActivityNotFoundException) {
            status.text = Tr.s("Aucune appli pour ouvrir ceci.")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQ_CAMERA) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) camera() else gallery()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri: Uri? = data?.data
        val path = pendingPath
        when {
            resultCode != RESULT_OK -> status.text = Tr.s("Import annulé.")
            requestCode == REQ_CAMERA && path != null -> import { File(path) }
            requestCode == REQ_GALLERY && uri != null -> import {
                // L'image choisie est recopiée dans le cache avant d'être lue.
                File(cacheDir, "postit_import.jpg").also { f ->
                    contentResolver.openInputStream(uri)!!.use { input -> f.outputStream().use { input.copyTo(it) } }
                }
            }
        }
    }

    /** Lit l'image, trouve le post-it, le déplie, l'enregistre et le choisit ; hors du thread de l'interface. */
    private fun import(read: () -> File) {
        status.text = Tr.s("Recherche du post-it…")
        image.setImageBitmap(null)
        Thread {
            var shown: Bitmap? = null
            val msg = try {
                val bmp = Photos.loadOriented(read().absolutePath)
                val q = bmp?.let { PostItModels.detect(it) }
                when {
                    bmp == null -> Tr.s("Image illisible")
                    q == null -> Tr.s("Aucun post-it trouvé sur cette image.")
                    else -> {
                        val flat = PostItModels.rectify(bmp, q)
                        val name = Tr.s("Post-it") + " " + (PostItModels.list().size + 1)
                        Prefs(this).postitModel = PostItModels.save(name, flat)
                        shown = flat
                        Tr.s("Modèle enregistré et choisi : ") + name
                    }
                }
            } catch (e: Exception) {
                Tr.s("Image illisible")
            }
            runOnUiThread {
                status.text = msg
                image.setImageBitmap(shown)
            }
        }.start()
    }

    companion object {
        private const val KEY_PATH = "pendingPath"
        private const val REQ_CAMERA = 1
        private const val REQ_GALLERY = 2
    }
}
