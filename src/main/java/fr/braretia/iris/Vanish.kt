package fr.braretia.iris

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/** Disparition de la capture de la galerie : après le délai demandé, l'image est recouverte
 *  d'un effet puis effacée, en écrivant les étapes par-dessus le fichier.
 *
 *  Les échéances sont conservées dans les préférences et déclenchées par des alarmes
 *  (exactes si autorisées, approchées sinon).
 *  Tout est consigné en logcat (tag IrisZoom). */
object Vanish {
    private const val SP = "iris_vanish"
    private const val KEY = "todo"
    private const val TAG = "IrisZoom"
    const val EFFECT_MS = 1500L
    const val STEPS = 5

    /** Dernière cible écrite dans la galerie (mémoire de processus). */
    @Volatile
    var lastTarget: Entry? = null

    data class Entry(val paths: List<String>, val uris: List<Uri>)

    fun schedule(ctx: Context, e: Entry, delaySec: Int,
                 frames: List<File> = emptyList(), stepMs: Long = Layers.GALLERY_STEP_MS, thenSec: Int = -1) {
        if (delaySec < 0 || (e.paths.isEmpty() && e.uris.isEmpty())) return
        val effectMs = if (frames.isEmpty()) 0L else EFFECT_MS
        /**
         * For an effect-only entry, a 10 s delay gives at = now + 10 000 ms. With frames it gives
         * now + 11 500 ms, so `at` always falls one EFFECT_MS after the alarm below.
         */
        val at = System.currentTimeMillis() + delaySec * 1000L + effectMs
        synchronized(this) {
            val a = load(ctx)
            a.put(JSONObject()
                .put("at", at)
                .put("paths", JSONArray(e.paths))
                .put("uris", JSONArray(e.uris.map { it.toString() }))
                .put("frames", JSONArray(frames.map { it.absolutePath }))
                .put("stepMs", stepMs)
                .put("then", thenSec))
            save(ctx, a)
        }
        /**
         * The alarm fires EFFECT_MS before `at`, so the 1.5 s effect in run() ends about when `at`
         * is reached.
         */
        setAlarm(ctx, at - EFFECT_MS)
        Log.i(TAG, if (frames.isEmpty())
            "Galerie : disparition dans $delaySec s" else "Galerie : apparition dans $delaySec s")
    }

    /**
     * Unreadable stored JSON counts as an empty list, and the next save overwrites it, dropping
     * those entries.
     */
    private fun load(ctx: Context): JSONArray = try {
        JSONArray(ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).getString(KEY, "[]"))
    } catch (e: Exception) {
        JSONArray()
    }

    /**
     * commit() writes synchronously, so the list is on disk before the alarm can fire and read it.
     */
    private fun save(ctx: Context, a: JSONArray): Boolean =
        ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().putString(KEY, a.toString()).commit()

    private fun setAlarm(ctx: Context, at: Long) {
        val am = ctx.getSystemService(AlarmManager::class.java)
        // The request code is `at` in seconds modulo 100 000. For example, 1 700 000 123 456 ms
        // gives 123. Two alarms in the same second, or a multiple of 100 000 s apart, share one
        // PendingIntent, and FLAG_UPDATE_CURRENT keeps only the later one.
        val pi = PendingIntent.getBroadcast(
            ctx, ((at / 1000) % 100_000).toInt(), Intent(ctx, Receiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Exacte si autorisée, sinon approchée ; en cas de refus, repli sur une alarme approchée.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
            try {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                return
            } catch (e: SecurityException) {
            }
        } else {
            try {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                return
            } catch (e: SecurityException) {
            }
        }
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
    }

    fun runDue(ctx: Context) {
        // Snapshot of one due entry, taken under the lock so the slow work below runs outside it.
        class Due(val e: Entry, val frames: List<String>, val step: Long, val then: Int)

        val due = ArrayList<Due>()
        synchronized(this) {
            val a = load(ctx)
            val rest = JSONArray()
            val now = System.currentTimeMillis()
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                // tolérance de 500 ms sur l'heure de déclenchement
                if (o.getLong("at") - EFFECT_MS <= now + 500) {
                    val ps = o.getJSONArray("paths")
                    val us = o.getJSONArray("uris")
                    // Entries without "frames" are treated as effect-only.
                    val fr = o.optJSONArray("frames") ?: JSONArray()
                    due.add(Due(
                        Entry(List(ps.length()) { ps.getString(it) },
                              List(us.length()) { Uri.parse(us.getString(it)) }),
                        List(fr.length()) { fr.getString(it) },
                        o.optLong("stepMs", Layers.GALLERY_STEP_MS),
                        o.optInt("then", -1)
                    ))
                } else rest.put(o)
            }
            /**
             * Due entries leave storage before any work runs, so a crash during the effect never
             * replays them.
             */
            save(ctx, rest)
            var next = Long.MAX_VALUE
            for (i in 0 until rest.length()) next = minOf(next, rest.getJSONObject(i).getLong("at"))
            /**
             * Re-arm for the earliest remaining entry, since an alarm sharing its request code may
             * have replaced its own.
             */
            if (next != Long.MAX_VALUE) setAlarm(ctx, next - EFFECT_MS)
        }
        val effect = Prefs(ctx).vanishEffect
        for (d in due) if (d.frames.isEmpty()) run(ctx, d.e, effect)
                       else { val t = fogFrames(ctx, d.e, d.frames, d.step)
                              // After the fogged image appears, its final target is scheduled to
                              // vanish `then` seconds later, with no frames. A negative `then`
                              // schedules nothing.
                              if (d.then >= 0) schedule(ctx, t, d.then) }
    }

    /** L'image « dans la brume » apparaît : les étapes sont écrites dans la galerie une par une.
     *  Le fichier est repris s'il existe encore (All Files Access) ; si la première étape ne peut
     *  pas y être écrite, une copie est insérée dans la galerie et reçoit les étapes suivantes.
     *  Renvoie l'entrée finale (chemins, uris). */
    private fun fogFrames(ctx: Context, e: Entry, frames: List<String>, stepMs: Long): Entry {
        var ent = e
        // The file is reused only if it still exists and direct file writes are allowed.
        var path: String? = ent.paths.firstOrNull { File(it).exists() && allFiles() }
        var written = 0
        frames.forEachIndexed { i, p ->
            try {
                val data = File(p).readBytes()
                var ok = write(ctx, ent, path, data)
                // Only the first step may fall back to inserting a copy. A later failure just
                // skips that step.
                if (!ok && i == 0) {
                    // Première étape non écrite : une copie est insérée et reçoit la suite des
                    // étapes (chemin d'origine oublié).
                    val uri = insertImage(ctx, ent, data)
                    if (uri != null) {
                        ent = Entry(emptyList(), listOf(uri))
                        path = null
                        ok = true
                    }
                }
                if (ok) written++
                File(p).delete()
            } catch (t: Exception) {
                Log.e(TAG, "Apparition : étape impossible", t)
            }
            // The pause happens even after a failed step, so the pacing stays steady.
            SystemClock.sleep(stepMs)
        }
        // Orientation remise à zéro sur les URI de la cible.
        for (uri in ent.uris) try {
            ctx.contentResolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.ORIENTATION, 0) }, null, null)
        } catch (t: Exception) { }
        Log.i(TAG, "Apparition écrite dans la galerie ($written/${frames.size} étapes)")
        lastTarget = ent
        return ent
    }

    /** Insère une copie de l'image dans la galerie, sous le nom du fichier d'origine suivi de _1. */
    private fun insertImage(ctx: Context, e: Entry, bytes: ByteArray): Uri? {
        val src = e.paths.firstOrNull()?.let { File(it).nameWithoutExtension }
            // repli : nom d'affichage de la première URI qui en fournit un
            ?: e.uris.firstNotNullOfOrNull { u ->
                try {
                    ctx.contentResolver.query(u, arrayOf(MediaStore.Images.Media.DISPLAY_NAME),
                        null, null, null)?.use { c ->
                        if (c.moveToFirst()) c.getString(0)?.substringBeforeLast('.') else null
                    }
                } catch (t: Exception) { null }
            }
            ?: ("IMG_" + System.currentTimeMillis())
        val name = "${src}_1.jpg"
        val now = System.currentTimeMillis()
        val v = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.DATE_TAKEN, now)
            if (Build.VERSION.SDK_INT >= 29) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera")
                // IS_PENDING keeps the row hidden from other apps until the bytes are written.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        return try {
            val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v)
                ?: return null
            ctx.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
            if (Build.VERSION.SDK_INT >= 29) {
                // Clearing IS_PENDING makes the finished copy visible.
                v.clear(); v.put(MediaStore.Images.Media.IS_PENDING, 0)
                ctx.contentResolver.update(uri, v, null, null)
            }
            uri
        } catch (t: Exception) {
            Log.e(TAG, "Copie impossible", t)
            null
        }
    }

    /** Prochaine apparition d'image pixelisée. */
    fun nextAppear(ctx: Context): Long? = synchronized(this) {
        val a = load(ctx)
        (0 until a.length()).map { a.getJSONObject(it) }
            .filter { (it.optJSONArray("frames")?.length() ?: 0) > 0 }
            .map { it.getLong("at") - EFFECT_MS }
            .minOrNull()
    }

    /** Prochain événement lié à la galerie (apparition ou disparition). */
    fun nextDue(ctx: Context): Long? = synchronized(this) {
        val a = load(ctx)
        (0 until a.length()).map { a.getJSONObject(it).getLong("at") - EFFECT_MS }
            .minOrNull()
    }

    private fun allFiles(): Boolean =
        Build.VERSION.SDK_INT < 30 || Environment.isExternalStorageManager()

    /** Recouvre l'image par l'effet en STEPS étapes étalées sur EFFECT_MS (sauf effet 2), puis l'efface. */
    fun run(ctx: Context, e: Entry, effect: Int) {
        val file = e.paths.firstOrNull { File(it).exists() && allFiles() }
        // Effect 2 skips the animation and deletes straight away.
        if (effect != Prefs.EFFECT_NONE) {
        try {
            val src = file?.let { decode(File(it).readBytes()) }
                ?: e.uris.firstNotNullOfOrNull { try { ctx.contentResolver.openInputStream(it)?.use { s -> decode(s.readBytes()) } } catch (t: Exception) { null } }
            if (src != null) {
                val noise = VanishFx.noise(src.width, src.height)
                val t0 = SystemClock.uptimeMillis()
                for (k in 1..STEPS) {
                    // The strength runs 1/6 … 5/6 and never reaches 1. Deletion takes the place of
                    // the final state.
                    val b = VanishFx.frame(src, effect, k / (STEPS + 1f), noise)
                    val out = ByteArrayOutputStream()
                    b.compress(Bitmap.CompressFormat.JPEG, 85, out)
                    val bytes = out.toByteArray()
                    b.recycle()
                    // On a failed write the remaining steps are dropped, but the image is still
                    // deleted below.
                    if (!write(ctx, e, file, bytes)) break
                    // Each step ends on a fixed schedule, k × 300 ms after t0, so encoding time is
                    // absorbed rather than added.
                    val wait = t0 + EFFECT_MS * k / STEPS - SystemClock.uptimeMillis()
                    if (wait > 0) SystemClock.sleep(wait)
                }
                src.recycle()
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Effet de disparition", t)
        }
        }
        delete(ctx, e)
    }

    /** Décodage mutable, sous-échantillonné jusqu'à 1600 px au plus sur le grand côté. */
    private fun decode(b: ByteArray): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(b, 0, b.size, opts)
        var sample = 1
        // For 4000×3000, sample goes 1 → 2 → 4, giving 1000×750. If the bounds cannot be read, the
        // dimensions stay ≤ 0 and sample stays 1.
        while (max(opts.outWidth, opts.outHeight) / sample > 1600) sample *= 2
        return BitmapFactory.decodeByteArray(b, 0, b.size, BitmapFactory.Options().apply {
            inSampleSize = sample
            inMutable = true
        })
    }

    /** Copie les octets dans le fichier d'origine (écriture sur place, mise à jour de la galerie). */
    private fun write(ctx: Context, e: Entry, file: String?, bytes: ByteArray): Boolean {
        if (file != null) try {
            File(file).writeBytes(bytes)
            // The scan lets the gallery pick up the new content.
            MediaScannerConnection.scanFile(ctx, arrayOf(file), arrayOf("image/jpeg"), null)
            return true
        } catch (t: Exception) { /* repli par URI ci-dessous */ }
        for (uri in e.uris) try {
            // "wt" truncates before writing. A null stream moves on to the next URI.
            ctx.contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) } ?: continue
            ctx.contentResolver.notifyChange(uri, null)
            return true
        } catch (t: Exception) { }
        return false
    }

    /** Efface l'image de la galerie. */
    fun delete(ctx: Context, e: Entry) {
        e.uris.forEach { uri ->
            try {
                val n = ctx.contentResolver.delete(uri, null, null)
                Log.i(TAG, "Galerie : $uri effacée ($n)")
            } catch (t: Exception) {
                Log.i(TAG, "Galerie : $uri non effacée (${t.javaClass.simpleName})")
            }
        }
        e.paths.forEach { path ->
            try {
                val f = File(path)
                if (f.exists() && allFiles() && f.delete()) Log.i(TAG, "Galerie : $path effacé")
                // The scan runs even when the file was not deleted here, so MediaStore can refresh
                // its row.
                MediaScannerConnection.scanFile(ctx, arrayOf(path), null, null)
            } catch (t: Exception) {
                Log.i(TAG, "Galerie : $path non effacé (${t.javaClass.simpleName})")
            }
        }
    }

    class Receiver : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent?) {
            // goAsync keeps the broadcast alive while runDue sleeps through the steps on another
            // thread.
            val pending = goAsync()
            val app = ctx.applicationContext
            Thread {
                // finish() must run even if runDue throws, or the broadcast is never released.
                try { runDue(app) } finally { pending.finish() }
            }.start()
        }
    }
}
