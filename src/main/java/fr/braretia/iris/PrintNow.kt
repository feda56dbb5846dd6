package fr.braretia.iris

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Gestion du déclenchement de l'impression après la prise de vue
 * Selon le réglage "printTrigger" :
 *   0 = Immédiat (ouvre l'écran d'impression tout de suite)
 *   1 = Notification (affiche une notification, lance l'impression au clic)
 *   2 = Bouton volume (attend un appui sur Vol+/Vol-)
 */
object PrintNow {

    private const val TAG = "IrisZoom"
    private const val NOTIF = 12
    private const val KEY = "printPending"
    private const val WAIT_MS = 10 * 60_000L   // délai d'attente du bouton (10 min)

    private fun sp(ctx: Context) = ctx.getSharedPreferences("iris", Context.MODE_PRIVATE)

    /**
     * Appelé quand la photo a été générée et est prête à l'impression
     * Selon le réglage, lance l'impression immédiatement ou attends l'action utilisateur
     */
    fun ready(ctx: Context, f: File, gallery: Vanish.Entry?) {
        // The entry must be stored first, because fire reads the file from preferences and returns
        // without printing if nothing is pending.
        store(ctx, f, gallery)
        when (Prefs(ctx).printTrigger) {
            0 -> fire(ctx, background = true)          // Immédiat (déclenché depuis BG après prise)
            // Blocks the calling thread for up to WAIT_MS (10 min) until a volume change arrives.
            2 -> waitVolume(ctx)                        // Bouton volume
            else -> notify(ctx)                         // Notification (défaut)
        }
    }

    /**
     * Enregistre l'état en attente dans les préférences (persiste après fermeture d'app)
     * Stocke le chemin du fichier et les URIs de la galerie pour pouvoir les supprimer si nécessaire
     */
    fun store(ctx: Context, f: File, gallery: Vanish.Entry?) {
        // Only one photo is ever pending, so each call replaces the previous entry. A null gallery
        // stores empty arrays, so fire can always read "p" and "u".
        sp(ctx).edit().putString(KEY, JSONObject()
            .put("f", f.absolutePath)
            .put("p", JSONArray(gallery?.paths ?: emptyList<String>()))
            .put("u", JSONArray((gallery?.uris ?: emptyList<Uri>()).map { it.toString() })).toString()
        ).apply()
    }

    /**
     * Lance l'impression avec le fichier en attente
     * Gère aussi le vanish (suppression automatique) si configuré
     */
    fun fire(ctx: Context, background: Boolean) {
        val o: JSONObject
        // Reading and removing under one lock lets each pending entry fire at most once when a
        // notification click and a volume press race. commit() makes the removal synchronous.
        synchronized(PrintNow) {
            val json = sp(ctx).getString(KEY, null) ?: return
            sp(ctx).edit().remove(KEY).commit()
            o = JSONObject(json)
        }
        val f = File(o.getString("f"))
        // If the file has gone, for example after cache cleanup, the entry is already consumed, so
        // nothing prints and no vanish is scheduled.
        if (!f.exists()) return
        // imprimante réseau (IPP) : l'envoi se fait en arrière-plan
        val prefs = Prefs(ctx)
        // With a network printer chosen but no IPP address set, the Sprocket app is used if
        // installed. Otherwise printIpp runs and signals the missing printer.
        if (prefs.printer == Prefs.PRINTER_IPP && (prefs.ippUri != null || !Printing.sprocketInstalled(ctx)))
            Printing.printIpp(ctx, f)
        else Printing.launch(ctx, f, background)

        // Vanish : suppression automatique après délai configuré si la fonction est active
        if (prefs.printVanish) {
            val paths = o.getJSONArray("p")
            val uris = o.getJSONArray("u")
            val entry = Vanish.Entry(
                List(paths.length()) { paths.getString(it) },
                List(uris.length()) { Uri.parse(uris.getString(it)) }
            )
            // Vanish is scheduled once printing is dispatched. For IPP this happens before the
            // send has finished.
            Vanish.schedule(ctx, entry, prefs.vanishDelaySec)
        }
        Log.i(TAG, "Impression : envoyée")
    }

    /**
     * Mode bouton volume : attend un appui sur Vol+/Vol-
     * Utilise un BroadcastReceiver pour détecter le changement de volume
     */
    private fun waitVolume(ctx: Context) {
        val latch = CountDownLatch(1)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) = latch.countDown()
        }
        // The first broadcast with this action releases the latch, whatever caused the volume
        // change.
        val filter = IntentFilter("android.media.VOLUME_CHANGED_ACTION")
        // Android 13+ exige d'indiquer si un BroadcastReceiver dynamique est exporté
        if (android.os.Build.VERSION.SDK_INT >= 33)
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else ctx.registerReceiver(receiver, filter)
        try {
            // On timeout the entry stays stored, so a later fire call can still print it.
            if (latch.await(WAIT_MS, TimeUnit.MILLISECONDS)) fire(ctx, background = true)
            else Log.i(TAG, "Impression : bouton volume non pressé")
        } finally {
            // unregisterReceiver lance IllegalArgumentException si le receiver
            // n'est plus enregistré : ignoré.
            try { ctx.unregisterReceiver(receiver) } catch (_: Exception) {}
        }
    }

    /**
     * Notification en mode "Notification" de déclenchement
     * Crée un canal de notification (Android 8+) et affiche la notification
     */
    private fun notify(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (android.os.Build.VERSION.SDK_INT >= 26)
            nm.createNotificationChannel(
                NotificationChannel("printnow", Tr.s("Synchronisation"),
                    NotificationManager.IMPORTANCE_LOW)
            )
        // Android 12+ exige FLAG_IMMUTABLE ou FLAG_MUTABLE
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // This broadcast carries no extras, so a click prints whatever entry is stored at that
        // moment. FLAG_UPDATE_CURRENT reuses the same PendingIntent for request code 5.
        val pi = PendingIntent.getBroadcast(ctx, 5, Intent(ctx, Receiver::class.java), flags)
        val b = if (android.os.Build.VERSION.SDK_INT >= 26) Notification.Builder(ctx, "printnow")
        else @Suppress("DEPRECATION") Notification.Builder(ctx)
        val n = b.setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
            .setContentTitle(Tr.s("Photo prête"))
            .setContentIntent(pi).setAutoCancel(true).build()
        // The fixed id NOTIF replaces any earlier "Photo prête" notification instead of stacking
        // them.
        try { nm.notify(NOTIF, n) } catch (e: Exception) { Log.e(TAG, "Notification", e) }
    }

    /**
     * Receiver du clic sur la notification : lance l'impression
     */
    class Receiver : BroadcastReceiver() {
        /**
         * Runs fire on the receiver's thread. For IPP the send itself then moves to a separate
         * thread.
         */
        override fun onReceive(ctx: Context, i: Intent) = fire(ctx, background = true)
    }
}
