package fr.braretia.iris

import android.Manifest
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.Handler
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.hypot
import kotlin.math.min

// Test du livre : pages modèles, écriture et aperçu, date du cliché, vidéos par mot.

/** Photo de page : l'appareil photo, la galerie, et l'autorisation de l'appareil photo. */
private const val REQ_BOOK_CAMERA = 43
private const val REQ_BOOK_GALLERY = 44
private const val REQ_BOOK_CAMERA_PERM = 50
/** Le fichier que l'appareil photo remplit (toujours le même : rien à retenir si l'écran est recréé). */
private const val BOOK_SHOT = "book_page.jpg"

/** Test du livre (partie mots) : le mot accepté dépose sa page de livre dans la galerie. */
internal fun AdminActivity.buildBook(root: LinearLayout) {
    val card = section(root, "Test du livre",
        "M21,5c-1.11,-0.35 -2.33,-0.5 -3.5,-0.5 -1.95,0 -4.05,0.4 -5.5,1.5 -1.45,-1.1 -3.55,-1.5 -5.5,-1.5S2.45,4.9 1,6v14.65c0,0.25 0.25,0.5 0.5,0.5 0.1,0 0.15,-0.05 0.25,-0.05C3.1,20.45 5.05,20 6.5,20c1.95,0 4.05,0.4 5.5,1.5 1.35,-0.85 3.8,-1.5 5.5,-1.5 1.65,0 3.35,0.3 4.75,1.05 0.1,0.05 0.15,0.05 0.25,0.05 0.25,0 0.5,-0.25 0.5,-0.5V6c-0.6,-0.45 -1.25,-0.75 -2,-1zM21,18.5c-1.1,-0.35 -2.3,-0.5 -3.5,-0.5 -1.7,0 -4.15,0.65 -5.5,1.5V8c1.35,-0.85 3.8,-1.5 5.5,-1.5 1.2,0 2.4,0.15 3.5,0.5v11.5z",
        "Test du livre : le mot choisi apparaît écrit sur une page de livre, déposée dans la galerie avec une date passée.")

    // ── Pages modèles ──
    label(card, "Page modèle")
    val imgs = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    card.addView(imgs)
    button(card, "Photographier une page", action = BookCameraAction(this, card))
    button(card, "Choisir une photo", action = BookGalleryAction(this, card))

    // ── Écriture et aperçu ──
    val prev = ImageView(this).apply { adjustViewBounds = true; setPadding(0, px(8), 0, 0) }
    val fontBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    // Un rendu plus récent remplace celui qui finit en retard.
    val gen = AtomicInteger()
    val applyRunnable = Runnable {
        val n = gen.incrementAndGet()
        val word = demoCard().word ?: Tr.s("mot")
        val w = if (prev.width > 0) prev.width else px(340)
        Thread {
            val shown = try { bookPreview(word, w) } catch (e: Throwable) { Log.e("IrisZoom", "Aperçu du livre", e); null }
            runOnUiThread { if (n == gen.get()) prev.setImageBitmap(shown) }
        }.start()
    }
    // Le choix de page (clickFrame) relance l'aperçu : il le retrouve ici.
    prev.tag = applyRunnable
    spinnerRow(card, "Encre", PostIt.INK_NAMES, prefs.bookInk, BookInkSetter(this, handler, applyRunnable))
    switchRow(card, "Surligner le mot", prefs.bookHighlight, BookHighlightSetter(this, handler, applyRunnable))
    fold(card, 50, "Écriture", BookNoOpAction).addView(fontBox)
    label(card, "Aperçu")
    card.addView(prev, LinearLayout.LayoutParams(-1, -2))
    onRefresh(BookRefreshAction(this, imgs, card, prev, fontBox, handler, applyRunnable))

    // ── Ce qui est révélé ──
    label(card, "Révéler")
    switchRow(card, "Photo de la page", prefs.revealSheet, BookRevealSheetSetter(this))
    switchRow(card, "Vidéo n° du mot", prefs.revealVideo, BookRevealVideoSetter(this))
    switchRow(card, "Effet photo aussi", prefs.revealEffect, BookRevealEffectSetter(this))

    // ── Quand, et daté de quand ──
    unitSlider(card, "Dépôt après", 0, 60, prefs.bookDelaySec, " s", BookDelaySecSetter(this))
    unitSlider(card, "Photo datée d'il y a", 0, 30, prefs.bookDays, " j", BookDaysSetter(this))
    label(card, "Heure de la photo (toucher pour changer)")
    val time = TextView(this).apply { textSize = 16f; setTextColor(Ui.GOLD); setPadding(0, px(4), 0, px(4)) }
    fun showTime() { time.text = "%02d:%02d".format(prefs.bookMinutes / 60, prefs.bookMinutes % 60) }
    showTime()
    time.setOnClickListener {
        TimePickerDialog(this, { _, h, m -> prefs.bookMinutes = h * 60 + m; showTime() },
            prefs.bookMinutes / 60, prefs.bookMinutes % 60, true).show()
    }
    card.addView(time)
    val vanishBox = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        visibility = if (prefs.bookVanish) View.VISIBLE else View.GONE
    }
    switchRow(card, "Le cliché disparaît ensuite", prefs.bookVanish, BookVanishSetter(this, vanishBox))
    card.addView(vanishBox)
    val delays = Prefs.VANISH_DELAYS.filter { it > 0 }
    valueSpinnerRow(vanishBox, "Disparition après", delays, delays.map { Prefs.delayLabel(it) },
        prefs.bookVanishSec, BookVanishSecSetter(this))

    // ── Vidéos ──
    val group = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    card.addView(group)
    label(group, "Vidéos de révélation")
    group.addView(Ui.hint(this, "Une vidéo par mot : le numéro du mot (1 à 26) dans son nom, par exemple « 03.mp4 ». Elles sont copiées dans l'appli."))
    button(group, "Choisir des vidéos", action = BookVideoPickAction(this, group))
    button(group, "Choisir un dossier", action = BookVideoTreeAction(this, group))
    button(group, "Effacer les vidéos", action = BookVideoClearAction(this))
    val list = TextView(this).apply { textSize = 14f; setTextColor(Ui.SUB); setLineSpacing(0f, 1.15f) }
    fold(group, 51, "Vidéos par mot", BookNoOpAction).addView(list)
    onRefresh(BookVideoListRefreshAction(list, card, this))
}

/** L'aperçu : la page modèle choisie avec le mot, sinon le livre dessiné ; à la largeur [w]. */
private fun AdminActivity.bookPreview(word: String, w: Int): Bitmap {
    val big = BookDrop.render(this, prefs, word).firstOrNull()
        ?: BookPhoto.render(prefs.bookText, BookTexts.filler(), word, prefs.bookFont, prefs.bookInk, prefs.bookHighlight)
    val small = Bitmap.createScaledBitmap(big, w, maxOf(1, big.height * w / big.width), true)
    if (small !== big) big.recycle()
    return small
}

/** Aperçu différé : les réglages changés coup sur coup ne font qu'un rendu. */
internal fun AdminActivity.refreshBookPreview(handler: Handler, r: Runnable) {
    handler.removeCallbacks(r)
    handler.postDelayed(r, 250)
}

/**
 * Les pages modèles : la page choisie (BookDrop prend la première à défaut), puis « Changer de
 * page » qui déplie la liste ; toucher choisit, appui long renomme ou supprime.
 */
internal fun AdminActivity.refreshBookModels(imgs: LinearLayout, b: LinearLayout, prev: ImageView) {
    imgs.removeAllViews()
    val models = BookModels.list(this)
    if (models.isEmpty()) {
        imgs.addView(Ui.hint(this, "Aucune page : photographiez une page de livre ouvert, ou choisissez une photo. Sans page, rien n'est déposé et l'aperçu montre un livre dessiné."))
        return
    }
    val dir = File(filesDir, "booktest")
    val options = ArrayList(models.map { it.name to File(dir, "${it.id}.jpg") })
    val bitmaps = HashMap<File, Bitmap?>()
    val chosen = models.indexOfFirst { it.id == prefs.bookModel }.coerceAtLeast(0)
    val selectedLabel = LinearLayout(this)
    frameRow(selectedLabel, options[chosen], bitmaps, true)
    val changeBtn = LinearLayout(this).apply {
        addView(TextView(context).apply {
            text = Tr.s("Changer de page") + "  ▾"; textSize = 15f; setTextColor(Ui.GOLD)
            setPadding(0, px(10), 0, px(10))
        })
    }
    val strip = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
    strip.addView(Ui.hint(this, "Appui long sur une page : la renommer ou la supprimer."))
    changeBtn.setOnClickListener { strip.visibility = View.VISIBLE; changeBtn.visibility = View.GONE }
    options.forEachIndexed { i, o ->
        val row = LinearLayout(this)
        frameRow(row, o, bitmaps, i == chosen)
        row.setOnClickListener(FrameClickListener(this, i, changeBtn, strip, options, bitmaps, selectedLabel,
            handler, prev.tag as Runnable))
        row.setOnLongClickListener { editBookModel(models[i]); true }
        strip.addView(row)
    }
    imgs.addView(selectedLabel)
    imgs.addView(changeBtn)
    imgs.addView(strip)
}

/** Une ligne de page modèle : la vignette et le nom, doré si c'est la page choisie. */
private fun AdminActivity.frameRow(row: LinearLayout, o: Pair<String, File>, bitmaps: HashMap<File, Bitmap?>, selected: Boolean) {
    row.removeAllViews()
    row.orientation = LinearLayout.HORIZONTAL
    row.gravity = Gravity.CENTER_VERTICAL
    row.setPadding(0, px(4), 0, px(4))
    val bmp = bitmaps.getOrPut(o.second) { BookModels.thumb(this, o.second.nameWithoutExtension) }
    row.addView(ImageView(this).apply { setImageBitmap(bmp); scaleType = ImageView.ScaleType.CENTER_CROP },
        LinearLayout.LayoutParams(px(56), px(56)))
    row.addView(TextView(this).apply {
        text = o.first; textSize = 15f; setTextColor(if (selected) Ui.GOLD else Ui.TEXT); setPadding(px(12), 0, 0, 0)
    }, LinearLayout.LayoutParams(0, -2, 1f))
}

/** Choix d'une page dans la liste dépliée : elle devient la page du tour, la liste se replie. */
internal fun AdminActivity.clickFrame(index: Int, changeBtn: LinearLayout, strip: LinearLayout, options: ArrayList<Pair<String, File>>,
                             bitmaps: HashMap<File, Bitmap?>, selectedLabel: LinearLayout, handler: Handler,
                             applyRunnable: Runnable, v: View) {
    prefs.bookModel = options[index].second.nameWithoutExtension
    frameRow(selectedLabel, options[index], bitmaps, true)
    // La liste commence par son indication : les lignes des pages suivent.
    for (i in options.indices)
        ((strip.getChildAt(i + 1) as LinearLayout).getChildAt(1) as TextView).setTextColor(if (i == index) Ui.GOLD else Ui.TEXT)
    strip.visibility = View.GONE
    changeBtn.visibility = View.VISIBLE
    handler.removeCallbacks(applyRunnable)
    handler.post(applyRunnable)
}

/** Renommer ou supprimer une page modèle. */
private fun AdminActivity.editBookModel(m: BookModels.Model) {
    AlertDialog.Builder(this).setTitle(m.name)
        .setItems(arrayOf(Tr.s("Renommer"), Tr.s("Supprimer"))) { _, which ->
            if (which == 0) {
                val name = EditText(this).apply { setText(m.name); isSingleLine = true }
                AlertDialog.Builder(this).setTitle(Tr.s("Renommer")).setView(name)
                    .setPositiveButton(Tr.s("OK")) { _, _ -> BookModels.rename(this, m.id, name.text.toString()); refreshAll() }
                    .setNegativeButton(Tr.s("Annuler"), null).show()
            } else {
                AlertDialog.Builder(this).setMessage(Tr.s("Supprimer cette page modèle ?"))
                    .setPositiveButton(Tr.s("Supprimer")) { _, _ -> BookModels.delete(this, m.id); refreshAll() }
                    .setNegativeButton(Tr.s("Annuler"), null).show()
            }
        }.show()
}

/** Les écritures : « Auto » puis chacune dans sa propre police ; la choisie en doré. */
internal fun AdminActivity.refreshBookFonts(fontBox: LinearLayout, b: LinearLayout, handler: Handler, r: Runnable) {
    fontBox.removeAllViews()
    for (i in listOf(Fonts.AUTO) + Fonts.BOOK.indices) {
        fontBox.addView(TextView(this).apply {
            text = if (i == Fonts.AUTO) Tr.s("Auto (d'après la page)") else Tr.s(Fonts.BOOK[i].name)
            typeface = Fonts.book(i)
            textSize = 18f
            setTextColor(if (i == prefs.bookFont) Ui.GOLD else Ui.TEXT)
            setPadding(0, px(8), 0, px(8))
            setOnClickListener {
                prefs.bookFont = i
                refreshBookFonts(fontBox, b, handler, r)
                refreshBookPreview(handler, r)
            }
        })
    }
}

/** Une photo de page, de l'appareil photo ("camera") ou de la galerie ("gallery"), pour une nouvelle page modèle. */
internal fun AdminActivity.openBookSource(b: LinearLayout, key: String) {
    results[REQ_BOOK_CAMERA] = { rc, _ -> if (rc == android.app.Activity.RESULT_OK) bookPageFrom { File(cacheDir, BOOK_SHOT) } }
    results[REQ_BOOK_GALLERY] = { rc, data ->
        val uri = data?.data
        if (rc == android.app.Activity.RESULT_OK && uri != null) bookPageFrom {
            // L'image choisie est recopiée dans le cache avant d'être lue.
            File(cacheDir, "book_import.jpg").also { f ->
                contentResolver.openInputStream(uri)!!.use { input -> f.outputStream().use { input.copyTo(it) } }
            }
        }
    }
    permissionResults[REQ_BOOK_CAMERA_PERM] = {
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) bookCamera() else bookGallery()
    }
    when {
        key != "camera" -> bookGallery()
        checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED -> bookCamera()
        // L'appli Appareil photo est refusée tant que l'autorisation manque.
        else -> requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_BOOK_CAMERA_PERM)
    }
}

private fun AdminActivity.bookCamera() {
    val f = File(cacheDir, BOOK_SHOT).apply { delete() }
    try {
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Printing.uriFor(this, f))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQ_BOOK_CAMERA)
    } catch (e: ActivityNotFoundException) {     // pas d'appareil photo : la galerie
        bookGallery()
    }
}

private fun AdminActivity.bookGallery() {
    try {
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ_BOOK_GALLERY)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, Tr.s("Aucune appli pour ouvrir ceci."), Toast.LENGTH_SHORT).show()
    }
}

/** Lit la photo hors du fil de l'interface, puis demande les coins de la page et un nom. */
private fun AdminActivity.bookPageFrom(read: () -> File) {
    Thread {
        val bmp = try { Photos.loadOriented(read().absolutePath) } catch (e: Exception) { Log.e("IrisZoom", "Page modèle", e); null }
        runOnUiThread {
            if (bmp == null) Toast.makeText(this, Tr.s("Image illisible"), Toast.LENGTH_SHORT).show()
            else askBookCorners(bmp)
        }
    }.start()
}

/** Les quatre coins de la page sur la photo, et le nom : la page modèle est enregistrée et choisie. */
private fun AdminActivity.askBookCorners(photo: Bitmap) {
    val corners = CornerView(this, photo)
    val name = EditText(this).apply {
        setText(Tr.s("Page") + " " + (BookModels.list(this@askBookCorners).size + 1)); isSingleLine = true
    }
    val box = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(px(16), px(8), px(16), 0)
        addView(Ui.hint(context, "Faites glisser les quatre coins sur ceux de la page. Le mot s'écrit sur une ligne libre près du milieu."))
        addView(corners, LinearLayout.LayoutParams(-1, px(320)))
        addView(name)
    }
    AlertDialog.Builder(this).setTitle(Tr.s("Nouvelle page modèle")).setView(box)
        .setPositiveButton(Tr.s("Enregistrer")) { _, _ ->
            prefs.bookModel = BookModels.save(this, name.text.toString(), photo, corners.quad)
            refreshAll()
        }
        .setNegativeButton(Tr.s("Annuler"), null).show()
}

/**
 * La photo d'une page et ses quatre coins (haut-gauche, haut-droit, bas-droit, bas-gauche) à
 * déplacer du doigt ; au départ, toute la photo.
 */
private class CornerView(ctx: Context, private val photo: Bitmap) : View(ctx) {
    /** Les coins, en pixels de la photo. */
    val quad = floatArrayOf(0f, 0f, photo.width.toFloat(), 0f, photo.width.toFloat(), photo.height.toFloat(), 0f, photo.height.toFloat())
    private var shown: Bitmap? = null
    private var scale = 1f
    private var ox = 0f
    private var oy = 0f
    private var held = -1
    private val d = ctx.resources.displayMetrics.density
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.GOLD; style = Paint.Style.STROKE; strokeWidth = 2 * d }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.GOLD }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        scale = min(w / photo.width.toFloat(), h / photo.height.toFloat())
        ox = (w - photo.width * scale) / 2
        oy = (h - photo.height * scale) / 2
        // Une copie à la taille de l'écran : la photo entière serait trop lourde à redessiner.
        if (w > 0 && h > 0) shown = Bitmap.createScaledBitmap(photo, maxOf(1, (photo.width * scale).toInt()), maxOf(1, (photo.height * scale).toInt()), true)
    }

    override fun onDraw(c: Canvas) {
        shown?.let { c.drawBitmap(it, ox, oy, null) }
        val p = Path()
        for (k in 0..3) {
            val x = ox + quad[2 * k] * scale
            val y = oy + quad[2 * k + 1] * scale
            if (k == 0) p.moveTo(x, y) else p.lineTo(x, y)
        }
        p.close()
        c.drawPath(p, line)
        for (k in 0..3) c.drawCircle(ox + quad[2 * k] * scale, oy + quad[2 * k + 1] * scale, 9 * d, dot)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val x = (e.x - ox) / scale
        val y = (e.y - oy) / scale
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Le coin le plus proche du doigt le suit.
                held = (0..3).minBy { hypot(quad[2 * it] - x, quad[2 * it + 1] - y) }
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> if (held >= 0) {
                quad[2 * held] = x.coerceIn(0f, photo.width.toFloat())
                quad[2 * held + 1] = y.coerceIn(0f, photo.height.toFloat())
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> held = -1
        }
        return true
    }
}

/** Garde la partie des vidéos et ouvre le sélecteur : plusieurs vidéos (41) ou un dossier (42). */
internal fun AdminActivity.pickBookVideos(group: LinearLayout, intent: Intent, code: Int) {
    results[code] = { rc, data -> if (rc == android.app.Activity.RESULT_OK && data != null) importBookVideos(group, code, data) }
    try {
        startActivityForResult(intent, code)
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(this, Tr.s("Aucune appli pour ouvrir ceci."), Toast.LENGTH_SHORT).show()
    }
}

/** Copie les vidéos choisies hors du fil de l'interface, puis dit combien sont gardées et lesquelles sont refusées. */
private fun AdminActivity.importBookVideos(group: LinearLayout, code: Int, data: Intent) {
    Toast.makeText(group.context, Tr.s("Copie des vidéos…"), Toast.LENGTH_SHORT).show()
    Thread {
        val (kept, refused) = try {
            val uris = if (code == 42) data.data?.let { BookVideos.inTree(this, it) }.orEmpty()
                else data.clipData?.let { c -> (0 until c.itemCount).map { c.getItemAt(it).uri } } ?: listOfNotNull(data.data)
            BookVideos.import(this, uris)
        } catch (e: Exception) {
            Log.e("IrisZoom", "Vidéos", e)
            emptyList<Int>() to listOf(Tr.s("dossier illisible"))
        }
        runOnUiThread {
            Toast.makeText(this, Tr.s("{} gardée(s)").replace("{}", "${kept.size}") +
                (if (refused.isEmpty()) "" else "\n" + Tr.s("Refusées : ") + refused.joinToString()), Toast.LENGTH_LONG).show()
            refreshAll()
        }
    }.start()
}

/** La liste des vidéos par mot (✔ gardée, ✖ manquante), puis la place qu'elles tiennent. */
internal fun AdminActivity.refreshBookVideoList(list: TextView, b: LinearLayout) {
    val ok = (1..Card.MAX_WORDS).filter { BookVideos.file(this, it) != null }
    val rows = (1..maxOf(prefs.words.size, ok.maxOrNull() ?: 0)).joinToString("\n", transform = BookRefreshListItem(ok, this, b))
    list.text = rows + "\n\n" + Tr.s("{} vidéo(s), {} Mo").replaceFirst("{}", "${ok.size}")
        .replaceFirst("{}", "%.1f".format(BookVideos.size(this) / 1_000_000.0))
}
