package fr.braretia.iris

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Mise en forme de la photo puis envoi vers l'appli de l'imprimante (par défaut
 * HP Sprocket).
 *
 * Fichier : cache/print/IMG_yyyyMMdd_HHmmss.jpg.
 *
 * Le .jpg reste dans cache/print/ (et supprimé après 30 min). FileProvider le
 * sert alors à l'appli de l'imprimante. Voir cleanup.
 */
object Printing {
    private const val TAG = "IrisZoom"
    private const val DIR = "print"
    private const val CHANNEL = "print"
    const val SPROCKET_PKG = "com.hp.impulse.sprocket"
    const val NOTIF_ID = 8

    /** Âge au-delà duquel les fichiers à imprimer sont nettoyés. */
    const val KEEP_MS = 30L * 60_000L

    /**
     * Fabrique un .jpg imprimable : recadrage selon le réglage (cf. [PrintCrop]).
     * Null si la licence ne le permet pas, null + log si échec.
     */
    fun prepare(ctx: Context, original: Bitmap, res: Marker.Result, card: Card, prefs: Prefs): File? =
        try {
            // Returns null both when the licence refuses and when PrintCrop.make yields null.
            val pc = (if (Licence.canMark(ctx)) PrintCrop.make(ctx, original, res, card, prefs) else null)
                ?: return null
            val dir = File(ctx.cacheDir, DIR).apply { mkdirs() }
            // Names have one-second resolution, so two calls within the same second write the same
            // file.
            val out = File(dir, "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".jpg")
            out.outputStream().use { pc.bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            // pc.bitmap is recycled here and must not be used by callers afterwards.
            pc.bitmap.recycle()
            out
        } catch (e: Throwable) {
            Log.e(TAG, "Photo à imprimer impossible", e)
            null
        }

    /**
     * Image entière remplissant le papier (cf. [PrintCrop.makeWhole]).
     * Null si la licence ne le permet pas, null + log si échec.
     */
    fun prepareWhole(ctx: Context, finalPhoto: Bitmap, focus: RectF?, prefs: Prefs): File? =
        try {
            if (!Licence.canMark(ctx)) null
            else {
                val pc = PrintCrop.makeWhole(finalPhoto, focus, prefs)
                val dir = File(ctx.cacheDir, DIR).apply { mkdirs() }
                val out = File(dir, "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".jpg")
                out.outputStream().use { pc.bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
                pc.bitmap.recycle()
                out
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Photo à imprimer impossible", e)
            null
        }

    /**
     * Supprime les fichiers du cache plus vieux que [olderThanMs]
     */
    fun cleanup(ctx: Context, olderThanMs: Long) {
        val now = System.currentTimeMillis()
        // A missing directory lists as null, so nothing happens. An age of 0 deletes every file.
        File(ctx.cacheDir, DIR).listFiles()?.forEach { f ->
            if (now - f.lastModified() >= olderThanMs) f.delete()
        }
    }

    /**
     * Arme un nettoyage après réception par l'appli de l'imprimante,
     * même si l'appli est fermée
     */
    fun scheduleCleanup(ctx: Context) {
        try {
            val pi = PendingIntent.getBroadcast(
                ctx, 0, Intent(ctx, CleanupReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // Fires one minute after KEEP_MS, so a file written just before scheduling is already
            // past KEEP_MS when cleanup runs. Request code 0 with FLAG_UPDATE_CURRENT means a new
            // call replaces the pending alarm rather than adding one.
            ctx.getSystemService(AlarmManager::class.java)
                .set(AlarmManager.RTC, System.currentTimeMillis() + KEEP_MS + 60_000L, pi)
        } catch (_: Exception) {}
    }

    class CleanupReceiver : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) = cleanup(ctx, KEEP_MS)
    }

    /**
     * The authority must match the FileProvider declared for this package.
     */
    fun uriFor(ctx: Context, f: File): Uri =
        FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)

    fun sprocketInstalled(ctx: Context): Boolean = try {
        ctx.packageManager.getPackageInfo(SPROCKET_PKG, 0); true
    } catch (e: Exception) { false }

    /**
     * Feuille de partage préréglée sur l'appli de l'imprimante choisie :
     * Pocket : l'appli de la marque choisie ; sinon HP Sprocket si installée.
     * Sinon le choix de l'appli.
     */
    fun shareIntent(ctx: Context, f: File): Intent {
        val uri = uriFor(ctx, f)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            // ClipData carries the URI so FLAG_GRANT_READ_URI_PERMISSION also applies to it; grant
            // flags do not cover URIs that are only in extras.
            clipData = ClipData.newRawUri("photo", uri)     // partage fiable
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val prefs = Prefs(ctx)
        val pkg = when {
            // With printer 3 the result is Pocket's app even when that is null. It never falls
            // back to Sprocket and goes straight to the chooser.
            prefs.printer == Prefs.PRINTER_POCKET -> Pocket.appFor(ctx, prefs.pocketBrand)
            sprocketInstalled(ctx) -> SPROCKET_PKG
            else -> null
        }
        if (pkg != null) {
            // cible directement l'appli de l'imprimante si elle peut recevoir l'image
            send.setPackage(pkg)
            // The package is kept only if it accepts ACTION_SEND for image/jpeg. Otherwise it is
            // cleared so the chooser offers every app.
            if (send.resolveActivity(ctx.packageManager) != null)
                return send.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            send.setPackage(null)
        }
        Log.i(TAG, "Appli de l'imprimante absente : choix de l'appli")
        // NEW_TASK lets the chooser start from a non-Activity context.
        return Intent.createChooser(send, "Imprimer avec…")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    fun canDrawOverlays(ctx: Context) = Settings.canDrawOverlays(ctx)

    /**
     * Lance l'écran d'impression.
     *  premier plan, ou arrière-plan avec « par-dessus les autres applis » accordée :
     *    l'écran d'impression s'ouvre directement
     *  arrière-plan sans cette autorisation, ou échec de l'ouverture : une notification
     *    permet à l'utilisateur de lancer l'impression
     */
    fun launch(ctx: Context, f: File, fromBackground: Boolean) {
        // NEW_TASK is required because ctx may be a receiver or application context.
        val i = PrintActivity.intent(ctx, f).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Android blocks most background activity starts; the overlay permission is the exemption
        // relied on here.
        if (!fromBackground || canDrawOverlays(ctx)) {
            try {
                ctx.startActivity(i); return
            } catch (e: Exception) {
                Log.e(TAG, "Écran d'impression", e)
            }
        }
        // Reached from the background without overlay permission, or when startActivity threw.
        notifyPrint(ctx, i)
    }

    /**
     * Au premier passage, demande l'accès "Afficher par-dessus les autres applis" :
     * feuille d'explication puis ouverture des réglages.
     * [then] est rappelé sauf si les réglages ont pu s'ouvrir.
     */
    fun askOverlayOnce(act: Activity, then: () -> Unit) {
        val prefs = Prefs(act)
        // The flag is set before the dialog is shown, so it appears at most once even if the app
        // dies while it is open.
        if (canDrawOverlays(act) || prefs.overlayAsked) return then()
        prefs.overlayAsked = true
        AlertDialog.Builder(act)
            .setTitle(Tr.s("Impression en mode armé"))
            .setMessage(Tr.s(
                "Pour ouvrir l'impression tout seul pendant que l'appareil photo est affiché, " +
                "Imael Vision doit pouvoir « Afficher par-dessus les autres applis ».\n\n" +
                "Activez-le pour Imael Vision, puis revenez.\n\n" +
                "Sans cette autorisation, une notification « Photo prête » apparaît : " +
                "touchez-la pour lancer l'impression."))
            .setPositiveButton(Tr.s("Ouvrir")) { _, _ ->
                try {
                    act.startActivity(Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${act.packageName}")))
                } catch (e: Exception) { then() }
            }
            .setNegativeButton(Tr.s("Plus tard")) { _, _ -> then() }
            .setCancelable(false)
            .show()
    }

    private fun notifyPrint(ctx: Context, i: Intent) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // The channel is created only when absent, so settings the user changed afterwards are
        // kept.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
            val ch = NotificationChannel(CHANNEL, Tr.s("Photos prêtes"),
                NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
            }
            nm.createNotificationChannel(ch)
        }
        // Request code 1 with FLAG_UPDATE_CURRENT makes the newest intent replace the file of an
        // older pending notification.
        val pi = PendingIntent.getActivity(ctx, 1, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val b = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(ctx, CHANNEL)
            else @Suppress("DEPRECATION") Notification.Builder(ctx).setPriority(Notification.PRIORITY_HIGH)
        val n = b
            .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
            .setContentTitle(Tr.s("Photo prête"))
            .setContentText(Tr.s("Toucher pour continuer"))
            .setCategory(Notification.CATEGORY_REMINDER)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
            .setAutoCancel(true)
            .build()
        // The fixed NOTIF_ID keeps at most one such notification showing.
        try { nm.notify(NOTIF_ID, n) } catch (e: Exception) {
            Log.e(TAG, "Notification d'impression", e)
        }
        Log.i(TAG, "Impression : notification (pas d'autorisation « par-dessus les autres applis »)")
    }

    /**
     * Impression par IPP sur l'imprimante réseau choisie, dans un thread.
     * Vibration courte si l'envoi réussit, longue sinon
     * (ou si aucune imprimante n'est choisie).
     */
    fun printIpp(ctx: Context, f: File) {
        val app = ctx.applicationContext   // contexte de l'appli, utilisé depuis le thread
        val uri = Prefs(app).ippUri
        if (uri == null) {
            Log.i(TAG, "IPP : aucune imprimante choisie")
            Photos.buzz(app, 350L, 350L)
            return
        }
        Thread {
            // Ipp.print runs off the caller's thread. Cleanup is armed whether or not the send
            // succeeded.
            if (Ipp.print(uri, f, "Imael Vision ${f.nameWithoutExtension}").ok)
                Photos.buzz(app, 30L)
            else Photos.buzz(app, 350L, 350L)
            // même nettoyage que Sprocket : le .jpg n'était que du cache
            scheduleCleanup(app)
        }.start()
    }
}
