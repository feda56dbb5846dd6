/*
 * Keeps a foreground service alive for a fixed window after arming. During that window, on one
 * worker thread, it reacts to gallery changes by finding the newest image added by another
 * package, waiting until its file stops growing, and passing it to one effect: a post-it layer, a
 * delayed glasses effect, a delayed pupils version, an in-place overwrite or an added marked copy.
 * The observer merges bursts of change notifications into one scan, and the busy and done flags
 * make each arming handle at most one photo. After that photo, a background thread waits for any
 * disappearance due within two minutes, runs it, hands over any prepared print and disarms. A drop
 * action runs BookDrop on its own thread and counts as a hold, so the service stops only when it
 * is neither armed nor holding work.
 */
package fr.braretia.iris

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.RectF
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import java.io.File

/**
 * Après l'armement, Iris reste armée un quart d'heure et surveille la
 * galerie. Dès qu'une nouvelle photo y arrive d'une autre appli, elle y
 * marque les visages trouvés.
 *
 * Avec le droit d'écrire, elle écrase l'originale dans son dossier. À
 * défaut, elle ajoute une copie marquée à côté.
 */
class ArmService : Service() {

    /**
     * The gallery row id, its DATA path (which may be null) and the content Uri built from the id.
     * The id feeds the ignored set, the path feeds the overwrite branch, and the Uri serves every
     * read.
     */
    private data class Shot(val id: Long, val path: String?, val uri: Uri)

    /**
     * Created in onCreate. The observer callbacks, the scan and the timeout all run on this
     * thread's looper, so checkNewPhoto never runs alongside itself.
     */
    private lateinit var thread: HandlerThread
    private lateinit var worker: Handler

    /**
     * Written by the timeout on the worker thread and by the post-processing thread, and read by
     * maybeStop from either thread, so each write must be visible across threads.
     */
    @Volatile
    private var armed = false

    /**
     * Lower bound in seconds, compared with DATE_ADDED, which MediaStore stores in seconds.
     */
    private var armedAtSec = 0L
    private var observer: ContentObserver? = null
    /**
     * Ids of rows this service wrote itself, such as the overwritten original or an inserted copy.
     * newestShot skips them so the service's own writes never look like new arrivals. The set is
     * never cleared while the service lives.
     */
    private val ignored = HashSet<Long>()
    /**
     * Set only while checkNewPhoto processes a shot and cleared in its finally block.
     */
    private var busy = false
    private var warning = false   // le marquage a rencontré un souci bénin
    /**
     * Reset only when the service is armed. Once set, later scans return at once, so one arming
     * yields one handled photo.
     */
    private var done = false      // l'arrivée de cette photo est traitée

    /** La carte choisie à l'armement. */
    private var card = Card(1, 1)

    /** Compte les armements : le fil d'une photo ne désarme que si aucun autre n'a suivi. */
    @Volatile
    private var arms = 0

    /** Travaux du test du livre : ils gardent le service en vie. */
    private var holds = 0

    /** Vrai si une impression a été préparée pour la photo traitée. */
    private var printed = false

    /** L'impression préparée et les entrées de galerie qu'elle vise. */
    private var toPrint: Pair<File, Vanish.Entry>? = null

    /**
     * Posted for ARM_DURATION_MS on every arm. It clears armed but stops the service only when no
     * drop job still holds it.
     */
    private val timeout = Runnable {
        Log.i(TAG, "Désarmé (délai dépassé)")
        armed = false
        maybeStop()
    }

    /**
     * Target of the debounced observer. Reposting it cancels any earlier scan that has not run
     * yet.
     */
    private val scan = Runnable { checkNewPhoto() }

    override fun onCreate() {
        super.onCreate()
        // The looper must exist before onStartCommand builds the observer and posts the timeout on
        // worker.
        thread = HandlerThread("iris-arm").also { it.start() }
        worker = Handler(thread.looper)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_DISARM) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Entered before the licence check and before the action branches, so a start made through
        // startForegroundService reaches startForeground even when the service stops right after.
        startInForeground()

        // Essais épuisés et appli non activée : ne rien marquer ni remplacer.
        if (!Licence.canMark(this)) {
            stopSelf()
            return START_NOT_STICKY
        }

        // The hold is counted under the service lock before the thread starts, so a maybeStop in
        // between cannot stop the service. The finally block releases the hold even when BookDrop
        // throws. This path never touches armed, the observer or the timeout.
        if (intent?.action == ACTION_DROP) {
            synchronized(this) { holds++ }
            val c = CardIO.get(intent)
            // Defaults to 0 when the intent carries no due time.
            val due = intent.getLongExtra(EXTRA_DUE, 0L)
            Thread {
                try {
                    BookDrop.run(this, c, due)
                } catch (e: Throwable) {
                    Log.e(TAG, "Booktest", e)
                } finally {
                    synchronized(this) { holds-- }
                    maybeStop()
                }
            }.start()
            return START_NOT_STICKY
        }

        // Each arm takes a fresh card and window start and clears done, so a new photo can be
        // handled even after an earlier one.
        armed = true
        arms++
        card = CardIO.get(intent)
                    // La fenêtre part de la seconde d'avant pour ne rien rater.
        armedAtSec = System.currentTimeMillis() / 1000 - 1
        done = false
        // Runs on every arm, before any print can be prepared for this window.
        Printing.cleanup(this, 0L)

        // Registered once per service instance however often it is re-armed. Descendant
        // notifications are on, so changes to single image rows under the collection URI reach it
        // on the worker thread.
        if (observer == null) {
            observer = object : ContentObserver(worker) {
                override fun onChange(selfChange: Boolean) {
                    // L'arrivée d'une image déclenche plusieurs notifications.
                    worker.removeCallbacks(scan)
                    // Example: three notifications 100 ms apart lead to one scan, 400 ms after the
                    // last one.
                    worker.postDelayed(scan, 400)
                }
            }
            contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer!!)
        }

        // Re-arming restarts the full window from now instead of adding to the old one.
        worker.removeCallbacks(timeout)
        worker.postDelayed(timeout, ARM_DURATION_MS)
        Log.i(TAG, "Armé")
        // START_NOT_STICKY : un service tué ne redémarre pas.
        return START_NOT_STICKY
    }

    /** S'éteint quand plus rien ne la retient : ni armement ni travail. */
    private fun maybeStop() {
        // Reads holds under the same lock the drop thread uses. Example: armed false with holds 1
        // keeps running, and armed true with holds 0 keeps running. Only false and 0 together stop
        // the service.
        if (!armed && synchronized(this) { holds } == 0) stopSelf()
    }

    override fun onDestroy() {
        // Unregistering first stops new scans from being posted. The pending scan and timeout are
        // then dropped before the looper quits. Drop and post-processing threads are not stopped
        // here.
        observer?.let { contentResolver.unregisterContentObserver(it) }
        observer = null
        worker.removeCallbacksAndMessages(null)
        thread.quitSafely()
        super.onDestroy()
    }

    /** Passe au premier plan avec une notification discrète de synchronisation. */
    private fun startInForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only when missing, and an existing channel is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            nm.getNotificationChannel(CHANNEL) == null) {
            val ch = NotificationChannel(
                CHANNEL, Tr.s("Synchronisation"),
                NotificationManager.IMPORTANCE_MIN
            )
            ch.setSound(null, null) // un service de fond ne sonne pas
            ch.enableVibration(false)
            ch.setShowBadge(false)
            nm.createNotificationChannel(ch)
        }
        // From O onward the channel sets the importance. Below O, minimum priority plays that role
        // on the builder.
        val notif = (
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL)
            else Notification.Builder(this).setPriority(Notification.PRIORITY_MIN)
            )
            .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
            .setContentTitle("Imael Vision")
            .setContentText(Tr.s("Synchronisation des photos"))
            .setOngoing(true)
            .build()
        // From Q onward startForeground takes the data-sync service type; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIF_ID, notif)
        }
    }

    /** Traite l'image la plus récente, si elle est nouvelle et d'une autre appli. */
    private fun checkNewPhoto() {
        if (busy || done || !armed) return   // une photo déjà traitée, ou désarmée : silence
        // Null when no row in the window qualifies; the scan then does nothing and waits for the
        // next change.
        val shot = newestShot() ?: return
        busy = true
        try {
            // process sets warning and printed as side effects, so both are reset before each run.
            warning = false
            printed = false
            val marked = process(shot)
            // Set whenever process returns, marked or not. If process throws, done stays false and
            // the next gallery change tries again.
            done = true
            // Deux vibrations brèves : marquée sans souci (sauf impression
            // préparée). Une longue sinon.
            if (marked && !warning) {
                if (!printed) Photos.buzz(this, 40, 40)
            }
            else Photos.buzz(this, 350)
            // Read right after processing, which may itself have just scheduled a disappearance.
            val scheduled = Vanish.nextAppear(this)
            val arming = arms
            // Attendre une disparition proche hors du fil de travail, puis imprimer.
            Thread {
                try {
                    // Example: a disappearance 90 000 ms ahead is under the 120 000 ms limit, so
                    // the thread waits for it and runs it. One five minutes ahead is skipped, and
                    // any print goes out at once.
                    if (scheduled != null &&
                        scheduled - System.currentTimeMillis() < 2 * 60_000) {
                        Countdown.await(this, scheduled)
                        Vanish.runDue(applicationContext)
                    }
                    // Taken and cleared, so a prepared print is handed over at most once.
                    val prepared = toPrint
                    if (prepared != null) {
                        toPrint = null
                        // Après une disparition, viser la photo telle
                        // qu'elle est restée dans la galerie.
                        val landed = if (scheduled != null)
                            // Used only when a disappearance was scheduled. If lastTarget is null,
                            // the entry stored with the print is used instead.
                            Vanish.lastTarget
                        else null
                        PrintNow.ready(this, prepared.first, landed ?: prepared.second)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Galerie", e)
                } finally {
                    // Disarms whatever happens in this thread, so the service ends after one photo
                    // once no drop job holds it; a re-arm made meanwhile keeps its own window.
                    if (arms == arming) {
                        armed = false
                        maybeStop()
                    }
                }
            }.start()
        } catch (e: Exception) {
            Log.e(TAG, "Échec du marquage", e)
        } finally {
            // Cleared even when processing throws, so a later arm is not blocked.
            busy = false
        }
    }

    private fun newestShot(): Shot? {
        // Column order matters: index 0 is the id, 1 is DATA and, from API 29, 2 is the owner
        // package. From 29 on, IS_PENDING = 0 hides rows still being written.
        val cols = mutableListOf<String>(
            MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA)
        val selection: String
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            cols.add(MediaStore.Images.Media.OWNER_PACKAGE_NAME)
            selection = "${MediaStore.Images.Media.DATE_ADDED} >= ? AND " +
                "${MediaStore.Images.Media.IS_PENDING} = 0"
        } else {
            selection = "${MediaStore.Images.Media.DATE_ADDED} >= ?"
        }
        return try {
            // Newest DATE_ADDED first, with ties broken by the higher id, so the first acceptable
            // row is the most recent one.
            contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols.toTypedArray(),
                selection, arrayOf(armedAtSec.toString()),
                "${MediaStore.Images.Media.DATE_ADDED} DESC, " +
                    "${MediaStore.Images.Media._ID} DESC"
            )?.use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(0)
                    if (id in ignored) continue
                    // Rows owned by this package are skipped. A row whose owner is null is kept.
                    // Below 29 only the ignored set filters the service's own writes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && c.getString(2) == packageName) continue
                    return Shot(id, c.getString(1),
                        ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id))
                }
                null
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Lecture de la galerie refusée", e)
            null
        }
    }

    /**
     * Traite une photo arrivée dans la galerie. Retourne vrai quand une
     * version marquée existe : c'est l'indice d'une réussite, et le bip de
     * confirmation s'appuie dessus.
     */
    private fun process(shot: Shot): Boolean {
        // Attendre que le fichier soit complet : il est lisible en grandissant.
        var last = -1L
        // Up to 15 size reads, 250 ms apart, about 3.75 s at most. The loop stops when two reads
        // in a row give the same positive size. Example: 0, 120 000, 480 000, 480 000 stops on the
        // fourth read. If the size never settles, processing goes on anyway after the last
        // attempt.
        for (attempt in 0 until 15) {
            val size = try {
                contentResolver.openFileDescriptor(shot.uri, "r")
                    ?.use { it.statSize } ?: -1L
            } catch (_: Exception) { -1L }
            if (size > 0 && size == last) break
            last = size
            SystemClock.sleep(250)
        }

        // A single cache file, overwritten for each photo. The delayed and post-it paths copy from
        // it later.
        val src = File(cacheDir, "armed_src.jpg")
        // A null stream throws here, and checkNewPhoto's catch logs the failure.
        contentResolver.openInputStream(shot.uri)!!.use { input ->
            src.outputStream().use { input.copyTo(it) }
        }
        val bmp0 = Photos.loadOriented(src.absolutePath) ?: return false
        // Checked again when processing, not only when arming. A refusal leaves the photo
        // untouched and gives the long buzz.
        if (!Licence.canMark(this)) {
            Log.i(TAG, "Essais épuisés et appli non activée : photo laissée telle quelle")
            return false
        }
        val prefs = Prefs(this)

        // Le post-it prend la place du marquage.
        if (prefs.postitEnabled) return postit(src, bmp0, prefs, shot)

        // A null result leaves the photo untouched and returns false.
        val result = Marker.mark(this, bmp0, card, prefs) ?: run {
            Log.i(TAG, "Aucun visage : photo laissée telle quelle")
            return false
        }
        warning = result.warning
        // Effet différé par les lunettes ; avec les pupilles aussi, le
        // marquage suit.
        if (prefs.delayedEffect) {
            val delayed = delayed(src, bmp0, result, prefs, shot)
            if (!prefs.glassesAlsoPupils) return delayed
        }
        val marked = result.bitmap
        val mArmed = File(cacheDir, "armed_out.jpg")
        // Bitmap.compress writes no EXIF, so the source's metadata is copied onto the output
        // afterwards.
        mArmed.outputStream().use { marked.compress(Bitmap.CompressFormat.JPEG, Photos.JPEG_QUALITY, it) }
        Photos.copyExif(src.absolutePath, mArmed.absolutePath)

        // Pupilles différées : la version marquée est gardée de côté et
        // programmée après le délai choisi.
        val effectDelay = prefs.pupilsDelaySec
        // With a pupils delay, the original is not touched now. A copy named with a millisecond
        // timestamp goes to filesDir, so repeated photos don't collide, and is scheduled to
        // replace the gallery entries after the delay.
        if (effectDelay > 0) {
            val kept = File(filesDir, "buee").apply { mkdirs() }
                .resolve("pupilles_${System.currentTimeMillis()}.jpg")
            mArmed.copyTo(kept, overwrite = true)
            val entry = Vanish.Entry(
                listOfNotNull(shot.path),
                listOf(shot.uri))
            Vanish.schedule(this, entry,
                effectDelay, listOf(kept), 0L)
            print(bmp0, result, prefs, entry)
            return true
        }

        // Remplacer l'originale sur place quand l'écriture est permise.
        val path = shot.path
        // Needs both a file path and write access. Any failure falls through to adding a copy.
        if (path != null && canOverwrite()) {
            try {
                val target = File(path)
                mArmed.inputStream().use { ins ->
                    target.outputStream().use { ins.copyTo(it) }
                }
                ignored.add(shot.id) // le changement d'image ne doit pas relancer
                // Asks the media scanner to refresh the row for the rewritten file.
                MediaScannerConnection.scanFile(
                    this, arrayOf(path), arrayOf("image/jpeg"), null)
                Log.i(TAG, "Photo remplacée : $path")
                print(bmp0, result, prefs, Vanish.Entry(listOf(path), listOf(shot.uri)))
                return true
            } catch (e: Exception) {
                Log.e(TAG, "Remplacement impossible, copie à la place", e)
            }
        }

        // Sinon, on ajoute une copie marquée.
        val name = File(path ?: "IMG.jpg").name
        val added = insertCopy(mArmed, name) ?: return false

        // The entry lists the added copy before the original Uri.
        print(bmp0, result, prefs, Vanish.Entry(
            listOfNotNull(path),
            listOf(added, shot.uri)))
        return true
    }

    /**
     * Prépare une impression à partir d'un tirage non marqué. Elle part
     * ensuite avec le reste, au moment de la disparition.
     */
    private fun print(bmp: Bitmap, result: Marker.Result,
                      prefs: Prefs, entry: Vanish.Entry) {
        // Does nothing when printing is off or prepare returns null. Otherwise it stores the
        // pending print for the thread in checkNewPhoto and marks it printed, which silences the
        // success buzz.
        if (!prefs.printEnabled) return
        val file = Printing.prepare(this, bmp, result, card, prefs) ?: return
        toPrint = file to entry
        printed = true
    }

    /** Prépare l'impression d'une photo entière retouchée, cadrée sur [box]. */
    private fun printWhole(still: Bitmap, box: RectF,
                           prefs: Prefs, entry: Vanish.Entry) {
        // Recycles still on every path, so callers must not use that bitmap after this call.
        if (!prefs.printEnabled) {
            still.recycle()
            return
        }
        val prepared = Printing.prepareWhole(this, still, box, prefs)
        still.recycle()
        if (prepared == null) return
        toPrint = prepared to entry
        printed = true
    }

    /** L'effet différé des lunettes. Retourne vrai s'il a été lancé. */
    private fun delayed(src: File, bmp0: Bitmap, result: Marker.Result, prefs: Prefs, shot: Shot): Boolean {
        // With no faces the effect is not started and false is returned.
        if (result.faceInfo.isEmpty()) return false
        // Lunettes à l'ouverture : la photo est confiée à la visionneuse d'Iris.
        if (prefs.glassesWhere == Prefs.GLASSES_VIEWER) {
            src.copyTo(File(filesDir, "lunettes_photo.jpg"), overwrite = true)
            CardIO.putPending(
                getSharedPreferences("iris", MODE_PRIVATE).edit()
                    .putLong("glassesPendingAt", System.currentTimeMillis()),
                card).apply()
            Log.i(TAG, "Effet : photo prête pour la visionneuse (ouvrir Iris)")
            return true
        }
        val entry = Vanish.Entry(listOfNotNull(shot.path), listOf(shot.uri))
        val reflects = Glasses.prepare(bmp0, result.faceInfo, card, prefs)
        // No reflections means nothing is scheduled and false is returned.
        if (reflects.isEmpty()) return false
        Glasses.scheduleGallery(this, bmp0, reflects, entry, prefs.glassesDelaySec)
        // Sans les pupilles, imprimer l'image aux reflets, cadrée sur leur ensemble.
        if (!prefs.glassesAlsoPupils) {
            // reflects is not empty here, so index 0 exists. Example: boxes (10,10,50,50) and
            // (80,20,120,60) unite into (10,10,120,60).
            val whole = RectF(reflects[0].box)
            for (r in reflects.drop(1)) whole.union(r.box)
            printWhole(Glasses.still(bmp0, reflects), whole, prefs, entry)
        }
        return true
    }

    /**
     * Pose le post-it sur la photo en évitant les visages, puis programme
     * son effacement de la galerie.
     */
    private fun postit(src: File, bmp0: Bitmap, prefs: Prefs, shot: Shot): Boolean {
        // Same hand-off as the glasses viewer: the unmarked source and a pending timestamp are
        // stored, and nothing is scheduled.
        if (prefs.glassesWhere == Prefs.GLASSES_VIEWER) {
            // L'effet attend Iris : la photo est confiée à la visionneuse.
            src.copyTo(File(filesDir, "lunettes_photo.jpg"), overwrite = true)
            CardIO.putPending(
                getSharedPreferences("iris", MODE_PRIVATE).edit()
                    .putLong("glassesPendingAt", System.currentTimeMillis()),
                card).apply()
            Log.i(TAG, "Post-it : photo prête pour la visionneuse (ouvrir Iris)")
            return true
        }
        // If face detection fails, the list is empty and the note is placed without avoiding any
        // face.
        val faces = try {
            PupilFinder.findFaces(this, bmp0, 4)
        } catch (_: Exception) {
            emptyList()
        }
        val text = PostIt.textFor(card, prefs)
        val note = PostIt.make(bmp0, text, prefs, PostIt.faceBoxes(faces))
        Log.i(TAG, "Post-it : « $text » en ${note.second.centerX().toInt()},${note.second.centerY().toInt()} (${faces.size} visage(s) évité(s))")
        val entry = Vanish.Entry(listOfNotNull(shot.path), listOf(shot.uri))
        // Le post-it suit ses propres délais : pose, fondu, disparition éventuelle.
        Layers.scheduleGallery(this, bmp0, listOf(note), entry,
            prefs.postitDelaySec, "Post-it", prefs.postitFadeSec * 1000L,
            if (prefs.postitVanish) prefs.postitVanishSec else -1)
        // The print is framed on the note's own box, note.second.
        val still = Layers.still(bmp0, listOf(note), 1f)
        printWhole(still, note.second, prefs, entry)
        return true
    }

    /**
     * From R onward, writing an arbitrary gallery file needs all-files access. Before R, the
     * legacy write permission is enough.
     */
    private fun canOverwrite(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            Environment.isExternalStorageManager()
        else checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * From Q onward the row goes to DCIM/Camera and stays pending while its bytes are written,
     * then is published. Its id joins ignored right after the insert, so its own change
     * notification is skipped. Any exception gives null, and process then returns false.
     */
    private fun insertCopy(mArmed: File, origName: String): Uri? {
        val base = origName.substringBeforeLast('.')
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "${base}_1.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // DATE_TAKEN is set in milliseconds, unlike DATE_ADDED.
            put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }
        return try {
            val uri = contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null
            ignored.add(ContentUris.parseId(uri))
            contentResolver.openOutputStream(uri)!!.use { out ->
                mArmed.inputStream().use { it.copyTo(out) }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.Images.Media.IS_PENDING, 0)
                contentResolver.update(uri, values, null, null)
            }
            Log.i(TAG, "Copie marquée ajoutée : $uri")
            uri
        } catch (e: Exception) {
            Log.e(TAG, "Copie impossible", e)
            null
        }
    }

    /**
     * The service cannot be bound and is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "IrisZoom"
        private const val CHANNEL = "sync"
        private const val NOTIF_ID = 7
        /**
         * Stops the service at once, and onDestroy unregisters the observer.
         */
        const val ACTION_DISARM = "fr.braretia.iris.DISARM"
        const val ACTION_DROP = "fr.braretia.iris.DROP"
        const val EXTRA_DUE = "due"

        /**
         * 900 000 ms. Every arm restarts this window.
         */
        private const val ARM_DURATION_MS = 15 * 60 * 1000L // 15 minutes

        /**
         * From O onward it uses startForegroundService, which is why onStartCommand enters the
         * foreground before anything else.
         */
        fun arm(ctx: Context, card: Card) {
            val i = CardIO.put(Intent(ctx, ArmService::class.java), card)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ctx.startForegroundService(i)
            else ctx.startService(i)
        }

        /**
         * The card and due time travel in the intent. onStartCommand reads due back, with 0 when
         * it is absent.
         */
        fun drop(ctx: Context, card: Card, due: Long) {
            val i = CardIO.put(Intent(ctx, ArmService::class.java), card)
                .setAction(ACTION_DROP).putExtra(EXTRA_DUE, due)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ctx.startForegroundService(i)
            else ctx.startService(i)
        }

        /** Un accéléromètre est là (entraînement aux gestes, ancienne version). */
        fun hasSensors(ctx: Context): Boolean =
            ctx.getSystemService(android.hardware.SensorManager::class.java)
                ?.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER) != null
    }
}
