package fr.braretia.iris

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random

/**
 * Dépôt, à l'heure choisie, du cliché d'un mot dans l'album de la galerie.
 */
object BookDrop {

    private const val TAG = "IrisZoom"
    const val SHEET = "sheet"   // étagère : la fiche « mot sur page »

    /** Génération courante : un nouveau dépôt annule celui qui attend encore. */
    private val gen = AtomicLong()

    // ─── Dépôt (géophone) ────────────────────────────────────────────────────
    fun chosen(ctx: Context, card: Card) {
        val prefs = Prefs(ctx)
        // Un mot, dans le Booktest, avec une licence valide.
        if (card.word == null || !prefs.wordMode || !Licence.canMark(ctx)) return
        // Rien à déposer si aucun des deux formats ne figure sur l'étagère.
        if (!prefs.revealSheet && !prefs.revealVideo) return
        val delay = prefs.bookDelaySec * 1000L   // le délai laissé au choix
        ArmService.drop(ctx, card, System.currentTimeMillis() + delay)
    }

    /** Prépare et expose le cliché, sur l'heure. Appelé par le géophone. */
    @Throws(FileNotFoundException::class, InterruptedException::class)
    fun run(ctx: Context, card: Card, due: Long) {
        // Each run takes a new generation. An older run still preparing or waiting sees the
        // counter move and returns before inserting anything.
        val myGen = gen.incrementAndGet()
        val prefs = Prefs(ctx)
        val word = card.word ?: return
        // One directory per generation, so overlapping runs never write over each other's photo
        // files.
        val work = File(ctx.cacheDir, "depot_$myGen").apply { mkdirs() }
        try {
            // 1. Fabrication (décodage + document : ça prend du temps, on le fait
            //    avant l'heure, pour n'avoir que l'enregistrement à faire ensuite).
            val photos = if (!prefs.revealSheet) emptyList() else render(ctx, prefs, word)
                .mapIndexed { i, bmp ->
                    File(work, "photo_$i.jpg").also { f ->
                        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, Photos.JPEG_QUALITY, it) }
                        // Only the JPEG file is kept for step 3, so the bitmap is freed at once.
                        bmp.recycle()
                    }
                }
            val video = if (prefs.revealVideo) BookVideos.file(ctx, card.value) else null
            if (prefs.revealVideo && video == null)
                Log.i(TAG, "Booktest : pas de vidéo n°${card.value}")

            if (gen.get() != myGen) return     // annulé pendant la préparation

            // 2. À l'heure exacte.
            Countdown.await(ctx, due)
            if (gen.get() != myGen) return     // un nouveau dépôt a repris la main

            // 3. L'exposition : l'enregistrement, et rien d'autre.
            val uris = ArrayList<Uri>()
            val paths = ArrayList<String>()   // pour la disparition, mémorisée ici
            // Les clichés ont été pris ensemble, au même moment : quelques secondes
            // d'écart par fichier. La vidéo, elle, vient d'être faite.
            var taken = BookDate.taken(System.currentTimeMillis(), prefs.bookDays,
                prefs.bookMinutes / 60, prefs.bookMinutes % 60) +
                Random.nextInt(-20, 30) * 1000L      // quelques secondes de jeu
            // La première page n'est pas dans le futur.
            if (taken >= System.currentTimeMillis()) taken -= 60_000L
            // Each page is stamped 9 s after the previous one. For example, with bookMinutes =
            // 570, the first page is at 9:30 plus −20 to +29 s, and the second is 9 s later.
            for (p in photos) {
                // EXIF is written before the insert, so the file already carries the date when it
                // is indexed.
                exif(p, taken)
                // A failed insert returns null and is skipped, but `paths` may still hold a copied
                // file.
                insert(ctx, p, video = false, taken, paths)?.let { uris.add(it) }
                taken += 9_000L   // les pages se suivent : quelques secondes de prise
            }
            // The video is stamped now and is not backdated.
            if (video != null) insert(ctx, video, video = true, System.currentTimeMillis(), paths)?.let { uris.add(it) }

            Log.i(TAG, "Booktest : ${uris.size} fichier(s) déposé(s) dans l'album")

            // Disparition programmée des fichiers déposés.
            if (prefs.bookVanish && uris.isNotEmpty())
                Vanish.schedule(ctx, Vanish.Entry(paths, uris), prefs.bookVanishSec)

            // Impression de la première page, si elle est activée.
            if (prefs.printEnabled && photos.isNotEmpty() && uris.isNotEmpty()) {
                // The first photo is decoded again from disk because its bitmap was recycled in
                // step 1.
                val bmp = BitmapFactory.decodeFile(photos[0].absolutePath)
                if (bmp != null) {
                    val job = Printing.prepareWhole(ctx, bmp, null, prefs).also { bmp.recycle() }
                    if (job != null)
                        PrintNow.ready(ctx, job, Vanish.Entry(paths, uris))
                }
            }
        } finally {
            // This runs on every exit, including cancellation and exceptions.
            work.deleteRecursively()   // le cache ne garde rien
        }
    }

    // ─── Fabrication ─────────────────────────────────────────────────────────
    /** Le cliché du livre, sur la photo d'un modèle ; vide s'il n'y en a aucun. */
    fun render(ctx: Context, prefs: Prefs, word: String): List<Bitmap> {
        // Le modèle voulu ; à défaut, le premier disponible.
        val m = BookModels.get(ctx, prefs.bookModel) ?: BookModels.list(ctx).firstOrNull()
        // A model without a stored photo gives an empty list, just like having no model.
        val bg = m?.let { BookModels.photo(ctx, it.id) }
        if (m != null && bg != null) {
            val out = BookSheet.onModel(bg, m.quad, word,
                prefs.bookFont, prefs.bookInk, prefs.bookHighlight)
            // The background is freed once onModel has drawn on it; only the result is returned.
            bg.recycle()
            return listOf(out)
        }
        Log.i(TAG, "Booktest : aucune photo de page enregistrée")
        return emptyList()
    }

    private fun exif(f: File, time: Long) = try {
        // EXIF dates carry no zone, so the offset is written separately below. Locale.US keeps the
        // digits ASCII.
        val d = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(Date(time))
        val e = ExifInterface(f.absolutePath)
        e.setAttribute(ExifInterface.TAG_DATETIME, d)
        e.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, d)
        e.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, d)
        // "XXX" formats UTC as "Z", which is not a numeric EXIF offset.
        val off = SimpleDateFormat("XXX", Locale.US).format(Date(time)).let { if (it == "Z") "+00:00" else it }
        listOf(ExifInterface.TAG_OFFSET_TIME, ExifInterface.TAG_OFFSET_TIME_ORIGINAL,
            ExifInterface.TAG_OFFSET_TIME_DIGITIZED).forEach { e.setAttribute(it, off) }
        e.saveAttributes()
    } catch (ex: Exception) { Log.e(TAG, "EXIF", ex) }

    /** @param paths reçoit le chemin du fichier copié directement dans DCIM/Camera :
     *  la disparition du cliché en a besoin pour le rattraper. */
    private fun insert(ctx: Context, f: File, video: Boolean, time: Long, paths: MutableList<String>): Uri? {
        try {
            // For example, this gives "IMG_yyyyMMdd_HHmmss.jpg", named after the stamped time
            // rather than the copy time.
            val name = (if (video) "VID_" else "IMG_") +
                SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(time)) + "." + f.extension

            // Avant Android 11, ou avec « Accès à tous les fichiers » : copie directe
            // dans DCIM/Camera. Sinon, passage par MediaStore.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()) {
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
                    .apply { mkdirs() }
                var dest = File(dir, name)
                var n = 1
                // On a clash, "_1", "_2" and so on are added before the extension until the name
                // is free.
                while (dest.exists()) dest = File(dir, name.substringBeforeLast('.') + "_$n." + f.extension).also { n++ }
                f.copyTo(dest)
                dest.setLastModified(time)   // répertoire et index s'accordent sur la date
                paths.add(dest.absolutePath)
                // scanFile indexe le fichier ; son URI est celle de l'entrée média.
                val latch = CountDownLatch(1)
                var uri: Uri? = null
                MediaScannerConnection.scanFile(
                    ctx, arrayOf(dest.absolutePath), null
                ) { _, u -> uri = u; latch.countDown() }
                // On timeout, uri stays null, but the path is already recorded in paths.
                latch.await(10, TimeUnit.SECONDS)  // attente bornée à 10 s
                return uri
            }

            val table = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val resolver = ctx.contentResolver
            val vals = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE,
                    if (video) MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.extension.lowercase()) ?: "video/mp4"
                    else "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera")
                put(MediaStore.MediaColumns.DATE_TAKEN, time)
                // The row stays hidden while it is pending; a pending row left behind by a failed
                // copy is not cleaned up here.
                put(MediaStore.MediaColumns.IS_PENDING, 1)   // invisible jusqu'à la clôture
            }
            // A null insert or stream throws here, and the catch turns it into a null result.
            val uri = resolver.insert(table, vals)!!
            resolver.openOutputStream(uri)!!.use { out -> f.inputStream().use { it.copyTo(out) } }
            // DATE_TAKEN is set again together with IS_PENDING = 0 when the row is published.
            val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0); put(MediaStore.MediaColumns.DATE_TAKEN, time) }
            resolver.update(uri, done, null, null)
            return uri
        } catch (e: Exception) {
            Log.e(TAG, "Booktest : dépôt impossible", e)
            return null
        }
    }
}
