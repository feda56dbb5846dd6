package fr.braretia.iris

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.print.pdf.PrintedPdfDocument
import android.util.Log
import java.io.File
import java.io.FileOutputStream

/**
 * Activité lancée depuis la notification d'impression. Sans affichage propre, on délègue
 * immédiatement :
 *  - imprimante Android → impression native (`PrintManager`) ;
 *  - sinon              → [Printing.shareIntent] ouvre une autre app avec le fichier.
 */
class PrintActivity : Activity() {

    /** Garde « une seule impression » contre les rotations d'écran et autres recréations. */
    private var started = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On libère la notification tout de suite, avant de lancer quoi que ce soit.
        getSystemService(NotificationManager::class.java)?.cancel(Printing.NOTIF_ID)
        // A non-null state means the activity is being recreated. The first instance already
        // launched the print or share, and its print dialog closed with it, so this one closes
        // without starting anything.
        if (savedInstanceState != null) { started = true; finish(); return }
        val file = intent.getStringExtra(EXTRA_FILE)?.let(::File)
        if (file == null || !file.exists()) { finish(); return }
        started = true
        val prefs = Prefs(this)
        if (prefs.printer == Prefs.PRINTER_ANDROID) printAndroid(file) else {
            try {
                startActivity(Printing.shareIntent(this, file))
            } catch (e: Exception) {
                Log.e(TAG, "Partage", e)
            }
            // Toujours, même si le partage a échoué : le succès de la délégation à une autre
            // app est inobservable.
            sent()
            finish()
        }
    }

    /** Vibration + nettoyage (cf. [Printing]). */
    private fun sent() {
        Photos.buzz(this, 30)
        Printing.scheduleCleanup(this)
    }

    // ── Chemin Android : impression native ───────────────────────────────────

    /** Lance l'impression native ; l'activité se ferme quand le [PrintDocumentAdapter] a fini. */
    private fun printAndroid(file: File) {
        // An undecodable file closes the activity without vibration or cleanup.
        val bmp = BitmapFactory.decodeFile(file.absolutePath) ?: run { finish(); return }
        val pm = getSystemService(Context.PRINT_SERVICE) as PrintManager
        val attrs = PrintAttributes.Builder()
            .setMediaSize(
                if (bmp.width > bmp.height) PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE
                else PrintAttributes.MediaSize.UNKNOWN_PORTRAIT
            )
            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
            .build()
        pm.print(file.nameWithoutExtension, BitmapAdapter(bmp, file.nameWithoutExtension), attrs)
        // `print` only opens the system dialog. Vibration and cleanup happen without waiting for
        // the job.
        sent()
    }

    /**
     * Adaptateur minimal : embarque le bitmap dans un PDF via [PrintedPdfDocument], puis le
     * délègue au spooler Android comme n'importe quel document imprimable.
     */
    private inner class BitmapAdapter(
        val bmp: Bitmap,
        val name: String,
    ) : PrintDocumentAdapter() {

        private var attrs: PrintAttributes? = null

        override fun onLayout(
            old: PrintAttributes?, new: PrintAttributes,
            cancel: CancellationSignal?,
            cb: LayoutResultCallback, extras: Bundle?,
        ) {
            // Stored before the cancellation check, so the next `onWrite` uses the latest
            // attributes even if this layout is cancelled.
            attrs = new
            if (cancel?.isCanceled == true) { cb.onLayoutCancelled(); return }
            val info = PrintDocumentInfo.Builder(name)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
                .setPageCount(1)
                .build()
            // The first layout has a null `old`, so it always reports a change. After that, a
            // change is reported only when the attributes differ.
            cb.onLayoutFinished(info, new != old)
        }

        override fun onWrite(
            pages: Array<out PageRange>?, dest: ParcelFileDescriptor,
            cancel: CancellationSignal?,
            cb: WriteResultCallback,
        ) {
            // `attrs` is set only by `onLayout`, so a write that comes before any layout fails
            // instead of guessing a page size.
            val pdf = PrintedPdfDocument(this@PrintActivity, attrs ?: run {
                cb.onWriteFailed("attributs"); return
            })
            try {
                val page = pdf.startPage(0)
                // Remplit toute la zone imprimable, centré ; le débordement est rogné.
                val area = page.info.contentRect
                // `maxOf` fills the area rather than fitting inside it. Example: area 500×700,
                // bitmap 1000×1000 gives scales 0.5 and 0.7. The bitmap is drawn at 700×700,
                // shifted left by (500−700)/2 = −100, and the excess width is clipped.
                val scale = maxOf(
                    area.width().toFloat() / bmp.width,
                    area.height().toFloat() / bmp.height,
                )
                val m = Matrix().apply {
                    postScale(scale, scale)
                    postTranslate(
                        area.left + (area.width() - bmp.width * scale) / 2f,
                        area.top + (area.height() - bmp.height * scale) / 2f,
                    )
                }
                page.canvas.clipRect(area)
                page.canvas.drawBitmap(bmp, m, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
                pdf.finishPage(page)
                // Cancellation is checked after drawing but before anything is written to `dest`.
                if (cancel?.isCanceled == true) { cb.onWriteCancelled(); return }
                FileOutputStream(dest.fileDescriptor).use(pdf::writeTo)
                cb.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            } catch (e: Exception) {
                cb.onWriteFailed(e.message)
            } finally {
                // Runs on every path, including the cancel and failure returns.
                pdf.close()
            }
        }

        override fun onFinish() {
            // La délégation est faite : plus rien à attendre, on se retire.
            finish()
        }
    }

    override fun finish() {
        super.finish()
        // Pas d'animation de fermeture.
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    companion object {
        private const val TAG = "IrisZoom"

        private const val EXTRA_FILE = "file"

        /** Intent à poser en [android.app.Notification.Builder.setContentIntent]. */
        fun intent(ctx: Context, f: File): Intent =
            Intent(ctx, PrintActivity::class.java)
                .putExtra(EXTRA_FILE, f.absolutePath)
                // Hors des récents, et sans animation d'ouverture.
                .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_NO_ANIMATION)
    }
}
