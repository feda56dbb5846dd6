/*
 * Tests the word-mode book trick as driven from the settings screen. It covers saving page photos
 * with their four corners, the live preview, the ink, reveal and vanish settings, videos matched
 * to word numbers, and the page that ArmService drops into the gallery after a word is accepted on
 * the keypad. Before each test, word mode is turned on, the fake gallery is installed and the
 * file-provider cache is cleared. Views are found by exact text, by type or by their neighbours,
 * and dialogs through ShadowDialog's latest one. Pressing a dialog button idles the looper so
 * posted work runs. Drawn pages and previews are checked by the yellow box that highlight() finds.
 */
package fr.braretia.iris

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import fr.braretia.iris.ScreensTest.Companion.find
import fr.braretia.iris.ScreensTest.Companion.texts
import fr.braretia.iris.ViewerTest.Companion.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** Le test du livre : pages modèles, aperçu, réglages, vidéos par mot, et la page déposée après un mot accepté. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+w411dp-h891dp-xxhdpi")
class BookTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    /**
     * Compared with prefs.bookFont after « Journal (Times) » is clicked.
     */
    private val serif = Fonts.HANDS.size + 3          // « Journal (Times) », the system's serif
    /**
     * The four corners as x, y pairs in the order top-left, top-right, bottom-right, bottom-left,
     * covering the whole 600 × 800 page.
     */
    private val fullPage = floatArrayOf(0f, 0f, 600f, 0f, 600f, 800f, 0f, 800f)

    @Before fun wordMode() {
        prefs.wordMode = true
        Gallery.install()
        ViewerTest.clearFileProviderCache()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun open() = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
    private fun click(a: Activity, text: String) =
        find(a.window.decorView) { it.hasOnClickListeners() && texts(it) == listOf(text) }!!.performClick()
    private fun switch(a: Activity, text: String) = find(a.window.decorView) { it is Switch && it.text == text } as Switch
    /**
     * Identifies a spinner by its adapter's first item, such as « Noir » or « 10 s ».
     */
    private fun spinner(a: Activity, first: String) = find(a.window.decorView) { it is Spinner && it.adapter.getItem(0) == first } as Spinner
    /**
     * Finds the label row, a two-child LinearLayout whose first text is the label, and returns the
     * parent's next child. That child must be the SeekBar, or the cast fails.
     */
    private fun slider(a: Activity, text: String): SeekBar {
        val row = find(a.window.decorView) { it is LinearLayout && texts(it).firstOrNull() == text && it.childCount == 2 }!!
        val parent = row.parent as LinearLayout
        return parent.getChildAt(parent.indexOfChild(row) + 1) as SeekBar
    }
    /** A page's line in the unfolded list. */
    private fun row(a: Activity, name: String) = find(a.window.decorView) { it.isShown && it.hasOnClickListeners() && texts(it) == listOf(name) }!!
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Idles after the click so work posted by the button's handler runs before the next check.
     */
    private fun press(d: AlertDialog, which: Int) { d.getButton(which).performClick(); idle() }
    /**
     * Picks the preview as the ImageView whose tag is a Runnable.
     */
    private fun preview(a: Activity) = find(a.window.decorView) { it is ImageView && it.tag is Runnable } as ImageView
    /**
     * Null until the preview holds a bitmap drawable. The waits below poll for that.
     */
    private fun shown(a: Activity) = (preview(a).drawable as? BitmapDrawable)?.bitmap

    @Test fun aPagePhotoFromTheGalleryIsMarkedNamedSavedAndChosen() {
        val a = open()
        click(a, "Choisir une photo")
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The picked photo is the page JPEG added to the fake gallery, and its uri is returned as
        // the result data.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Gallery.shoot(page().readBytes())))
        // The corner dialog appears asynchronously, so the test waits up to 20 s for it.
        waitFor(20_000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        val d = dialog()
        // the bottom-right corner is pulled in to the middle of the photo
        val corners = find(d.window!!.decorView) { it.javaClass.simpleName == "CornerView" }!!
        // The drag coordinates are in the view's own pixels, while the saved quad is in page
        // pixels. The moved corner should therefore land near 300, 400 of the 600 × 800 page.
        drag(corners, corners.width - 1f, corners.height - 1f, corners.width / 2f, corners.height / 2f)
        (find(d.window!!.decorView) { it is EditText } as EditText).setText("Roman")
        press(d, AlertDialog.BUTTON_POSITIVE)
        val m = BookModels.list(app).single()
        assertEquals("Roman", m.name)
        assertEquals(m.id, prefs.bookModel)
        assertEquals(listOf(0f, 0f, 600f, 0f), m.quad.take(4))
        // A tolerance of 15 page pixels around the centre on each axis.
        assertEquals(300f, m.quad[4], 15f)
        assertEquals(400f, m.quad[5], 15f)
        assertEquals(listOf(0f, 800f), m.quad.drop(6))
        assertTrue("Roman" in texts(a.window.decorView))
    }

    @Test fun thePreviewShowsTheForcedWordOnTheChosenPageInTheChosenFont() {
        prefs.forcedWord = 22                              // « Parapluie »
        val a = open()
        // no page yet: the drawn open book, 4:3, the word highlighted
        waitFor(20_000) { shown(a) != null }
        val drawn = shown(a)!!
        // Width over height must be 4 / 3 ≈ 1.333 within 0.01, wider than tall, unlike a portrait
        // page.
        assertEquals(4f / 3, drawn.width.toFloat() / drawn.height, .01f)
        assertTrue(highlight(drawn) != null)
        click(a, "Écriture  ▾")
        click(a, "Journal (Times)")
        assertEquals(serif, prefs.bookFont)
        // The chosen font's entry is drawn in Ui.GOLD.
        assertEquals(Ui.GOLD, (find(a.window.decorView) { it is TextView && it.text == "Journal (Times)" } as TextView).currentTextColor)
        // a page is saved: the preview is that page, with the word written on it
        prefs.bookModel = BookModels.save(app, "Roman", BitmapFactory.decodeFile(page().path), fullPage)
        // refreshAll is called directly, so the screen picks up the model set in prefs outside its
        // own controls.
        a.refreshAll()
        // A bitmap taller than wide shows that the saved 600 × 800 page has replaced the 4:3
        // drawing.
        waitFor(20_000) { shown(a).let { it != null && it.height > it.width } }
        assertWord("Parapluie", shown(a)!!)
        // without the highlight
        val before = shown(a)
        switch(a, "Surligner le mot").isChecked = false
        assertFalse(prefs.bookHighlight)
        // Compares by identity: waits for a new bitmap object drawn after the switch.
        waitFor(20_000) { shown(a) !== before }
        assertNull(highlight(shown(a)!!))
    }

    @Test fun pagesAreChosenRenamedAndDeletedInTheList() {
        val roman = BookModels.save(app, "Roman", BitmapFactory.decodeFile(page().path), fullPage)
        // The 5 ms pause keeps the two saves apart in time. The list below is expected in save
        // order.
        Thread.sleep(5)
        val poems = BookModels.save(app, "Poèmes", BitmapFactory.decodeFile(page().path), fullPage)
        val a = open()
        val root = a.window.decorView
        // none chosen yet: the first one is the one the trick takes
        assertEquals(Ui.GOLD, (find(root) { it is TextView && it.text == "Roman" } as TextView).currentTextColor)
        click(a, "Changer de page  ▾")
        row(a, "Poèmes").performClick()
        assertEquals(poems, prefs.bookModel)
        assertEquals(2, texts(root).count { it == "Poèmes" })      // chosen, and in the folded list
        // After a choice the list folds back, so its toggle line is visible again.
        assertTrue(find(root) { it.isShown && texts(it) == listOf("Changer de page  ▾") } != null)

        click(a, "Changer de page  ▾")
        row(a, "Roman").performLongClick()
        // Item 0 of the long-press menu leads to the rename dialog. Item 1, used further down,
        // leads to deletion.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        idle()
        (find(dialog().window!!.decorView) { it is EditText } as EditText).setText("Nouvelles")
        press(dialog(), AlertDialog.BUTTON_POSITIVE)
        // The rename keeps Roman's place at the head of the list.
        assertEquals(listOf("Nouvelles", "Poèmes"), BookModels.list(app).map { it.name })
        assertTrue("Nouvelles" in texts(root))

        click(a, "Changer de page  ▾")
        row(a, "Poèmes").performLongClick()
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
        idle()
        press(dialog(), AlertDialog.BUTTON_POSITIVE)
        // Only Roman's id remains, unchanged by its rename.
        assertEquals(listOf(roman), BookModels.list(app).map { it.id })
        assertFalse("Poèmes" in texts(root))
        // Each page image is stored as booktest/<id>.jpg in filesDir and is removed along with its
        // entry.
        assertFalse(File(app.filesDir, "booktest/$poems.jpg").exists())
    }

    @Test fun aMalformedEntryInThePageIndexCostsNoOtherPage() {
        val roman = BookModels.save(app, "Roman", BitmapFactory.decodeFile(page().path), fullPage)
        // an entry cut short: three corners instead of four
        val index = File(app.filesDir, "booktest/modeles.json")
        // Splices an entry with only six quad values in just before the index's closing bracket.
        index.writeText(index.readText().removeSuffix("]") + """,{"id":"b1","q":[0,0,600,0,600,800]}]""")
        Thread.sleep(5)
        val poems = BookModels.save(app, "Poèmes", BitmapFactory.decodeFile(page().path), fullPage)
        // Both well-formed pages are still listed in order, and the short entry is left out.
        assertEquals(listOf(roman, poems), BookModels.list(app).map { it.id })
    }

    @Test fun inkRevealAndVanishSettingsAreStored() {
        val a = open()
        // Selects item 2 of the ink spinner, which must be stored as 2.
        spinner(a, "Noir").setSelection(2)
        idle()
        assertEquals(2, prefs.bookInk)
        switch(a, "Photo de la page").isChecked = false
        switch(a, "Vidéo n° du mot").isChecked = true
        switch(a, "Effet photo aussi").isChecked = true
        assertEquals(listOf(false, true, true), listOf(prefs.revealSheet, prefs.revealVideo, prefs.revealEffect))
        // The vanish delay spinner stays hidden until the vanish switch is on.
        val vanish = spinner(a, "10 s")
        assertFalse(vanish.isShown)
        switch(a, "Le cliché disparaît ensuite").isChecked = true
        assertTrue(prefs.bookVanish)
        assertTrue(vanish.isShown)
        vanish.setSelection(4)
        idle()
        // Spinner item 4 is stored as 300 seconds.
        assertEquals(300, prefs.bookVanishSec)
    }

    @Test fun aWordAcceptedOnTheKeypadDropsItsPageIntoTheGalleryAfterTheDelayDatedBack() {
        // without all-files access, the page goes through the media store
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        app.getSystemService(AppOpsManager::class.java).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        prefs.bookModel = BookModels.save(app, "Roman", BitmapFactory.decodeFile(page().path), fullPage)
        // the keypad starts the app; then, in the settings: the serif font, 2 s later, a photo of 3 days ago at 9:30
        prefs.welcomeSeen = true
        prefs.permsIntroSeen = true
        val k = Robolectric.buildActivity(PinActivity::class.java).setup().get()
        val a = open()
        click(a, "Écriture  ▾")
        click(a, "Journal (Times)")
        slider(a, "Dépôt après").progress = 2
        slider(a, "Photo datée d'il y a").progress = 3
        // « 11:35 » is the time button's label before any change.
        click(a, "11:35")
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(9, 30); getButton(TimePickerDialog.BUTTON_POSITIVE).performClick() }
        idle()
        assertTrue("09:30" in texts(a.window.decorView))
        // 570 minutes is 9 × 60 + 30, the 9:30 set in the time dialog.
        assertEquals(listOf(serif, 2, 3, 570), listOf(prefs.bookFont, prefs.bookDelaySec, prefs.bookDays, prefs.bookMinutes))

        val accepted = System.currentTimeMillis()
        // Each digit is one click on the keypad activity. The 200 ms idle below lets the word's
        // acceptance run.
        for (c in "2200") click(k, c.toString())              // word n° 22
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("Parapluie", prefs.lastWord)
        // Accepting the word starts ArmService with the drop intent, and the test then runs that
        // service itself.
        val drop = shadowOf(k).nextStartedService
        assertEquals(ArmService::class.java.name, drop.component!!.className)
        val svc = Robolectric.buildService(ArmService::class.java, drop).create().startCommand(0, 1).get()
        // The service stops itself once the page is in the gallery. The wait allows up to 30 s for
        // the 2 s delay and the rendering.
        waitFor(30_000) { shadowOf(svc).isStoppedBySelf }

        val img = Gallery.images().single()
        assertWord("Parapluie", img.bitmap)
        val (added, taken) = app.contentResolver.query(img.uri, arrayOf(MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_TAKEN), null, null, null)!!
            .use { it.moveToFirst(); it.getLong(0) to it.getLong(1) }
        // DATE_ADDED is in seconds, so the accepted time is divided by 1000. It must be at least 2
        // s later, matching the delay slider.
        assertTrue(added >= accepted / 1000 + 2)
        val expected = BookDate.taken(accepted, 3, 9, 30)
        // The taken date must fall within 20 s before to 30 s after what BookDate.taken gives for
        // 3 days back at 9:30.
        assertTrue("${Date(taken)}", taken in expected - 20_000..expected + 30_000)
        val exif = app.contentResolver.openInputStream(img.uri)!!.use { ExifInterface(it) }
        // EXIF DateTimeOriginal must equal the media store's taken time, formatted as yyyy:MM:dd
        // HH:mm:ss in the default time zone.
        assertEquals(SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(Date(taken)), exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))
    }

    @Test fun importedVideosAreListedAgainstTheirWordsThenCleared() {
        // Registers the Docs provider below under the authority « docs ».
        Robolectric.setupContentProvider(Docs::class.java, "docs")
        val a = open()
        // The word list begins with word 01 « Chat », not yet ticked.
        val list = find(a.window.decorView) { it is TextView && it.text.startsWith("✖ 01  Chat") } as TextView
        click(a, "Choisir des vidéos")
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(41, pick.requestCode)
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // One multiple pick with two files: « 03 Soleil.mp4 » is kept and « clip.mp4 » is refused.
        val several = ClipData.newRawUri("", doc("03 Soleil.mp4")).apply { addItem(ClipData.Item(doc("clip.mp4"))) }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().apply { clipData = several })
        waitFor(10_000) { ShadowToast.getTextOfLatestToast().contains("gardée") }
        assertEquals("1 gardée(s)\nRefusées : clip.mp4", ShadowToast.getTextOfLatestToast())
        // Word 03 is ticked, with its file name after it.
        assertTrue(list.text.startsWith("✖ 01  Chat\n✖ 02  Maison\n✔ 03  Soleil   03 Soleil.mp4\n✖ 04  Piano"))

        click(a, "Choisir un dossier")
        val tree = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.intent.action)
        shadowOf(a).receiveResult(tree.intent, Activity.RESULT_OK, Intent().setData(DocumentsContract.buildTreeDocumentUri("docs", "root")))
        // From the folder, « 03 Soleil » and « 6 lune » are kept, so the toast reads 2. « clip.mp4
        // » is refused again, and the text note is not counted.
        waitFor(10_000) { "✔ 06  Lune   6 lune.MOV" in list.text.lines() }
        assertEquals("2 gardée(s)\nRefusées : clip.mp4", ShadowToast.getTextOfLatestToast())
        // Stored copies are named by word number with a lowercased extension: 3.mp4 and 6.mov.
        assertEquals(listOf("3.mp4", "6.mov"), (1..26).mapNotNull { BookVideos.file(app, it)?.name })
        // The provider's files hold a few bytes each, so the total rounds to 0,0 Mo.
        assertTrue(list.text.endsWith("2 vidéo(s), 0,0 Mo"))

        click(a, "Effacer les vidéos")
        press(dialog(), AlertDialog.BUTTON_POSITIVE)
        assertFalse(list.text.contains("✔"))
        assertTrue((1..26).all { BookVideos.file(app, it) == null })
    }

    @Test fun theCameraAsksItsPermissionFirstAndARefusalOpensTheGallery() {
        val a = open()
        click(a, "Photographier une page")
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // The denial is delivered by hand, and the screen falls back to a gallery pick.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(a).nextStartedActivityForResult.intent.action)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        click(a, "Photographier une page")
        val shot = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
        // the camera app writes the photo where it is told
        val out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.contentResolver.openOutputStream(out)!!.use { it.write(page().readBytes()) }
        // The result carries no data. The photo is read from the EXTRA_OUTPUT uri written above.
        shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null)
        // read back, it is shown for its corners; cancelled there, nothing is kept
        waitFor(20_000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        press(dialog(), AlertDialog.BUTTON_NEGATIVE)
        assertTrue(BookModels.list(app).isEmpty())
    }

    @Test fun aCancelledPickOrAnUnreadableImageSavesNoPage() {
        val a = open()
        click(a, "Choisir une photo")
        // A cancelled result must open nothing and save nothing.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        click(a, "Choisir une photo")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Gallery.shoot("pas une image".toByteArray())))
        waitFor(10_000) { ShadowToast.getTextOfLatestToast() == "Image illisible" }
        // No corner dialog is opened for an unreadable image.
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(BookModels.list(app).isEmpty())
    }

    @Test fun nothingIsDroppedOutsideWordModeWithNothingToRevealOrAfterTheTrial() {
        val word = Card(0, 3, "Soleil")
        // drops() calls BookDrop.chosen and reports whether a service start was queued.
        // nextStartedService takes that start off the queue, so each call sees only its own.
        fun drops(): Boolean { BookDrop.chosen(app, word); return shadowOf(app).nextStartedService != null }
        assertTrue(drops())
        prefs.wordMode = false
        assertFalse(drops())
        prefs.wordMode = true
        prefs.revealSheet = false
        // With revealSheet off, and revealVideo not yet turned on, the call drops nothing.
        assertFalse(drops())
        prefs.revealVideo = true
        assertTrue(drops())
        // Uses every trial the licence allows.
        repeat(Licence.TRIALS) { Licence.useTrial(app) }
        // the last trick still finishes (grace), then no more
        assertTrue(drops())
        // Rewriting lastTrial in the licence preferences to 1L makes the next call refuse the
        // drop.
        app.getSharedPreferences("licence", 0).edit().putLong("lastTrial", 1L).commit()
        assertFalse(drops())
    }

    /** Four printed lines, a blank line, then more: a photographed book page, 600 × 800. */
    private fun page(): File = File(app.cacheDir, "page.jpg").also { f ->
        if (f.exists()) return@also
        val b = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        c.drawColor(Color.rgb(244, 238, 224))
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.SERIF; textSize = 24f; color = Color.rgb(40, 36, 34) }
        // Line k has its baseline at 60 + 36k. Skipping k = 10 leaves the blank gap at 420.
        for (k in 0 until 20) if (k != 10) c.drawText("la pluie avait cessé vers la fin du jour et la maison", 40f, 60f + k * 36f, p)
        f.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 92, it) }
    }

    private fun drag(v: View, x0: Float, y0: Float, x1: Float, y1: Float) {
        val t = SystemClock.uptimeMillis()
        // Down, move and up share one downTime, with the move at 50 ms and the release at 60 ms.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x1, y1, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0))
    }

    /** The box of the yellow highlight pen, or null. */
    private fun highlight(b: Bitmap): IntArray? {
        var x0 = b.width; var x1 = -1; var y0 = b.height; var y1 = -1
        for (y in 0 until b.height) for (x in 0 until b.width) {
            val c = b.getPixel(x, y)
            // A pixel is taken as highlight when red > 170, green > 160 and blue < 110. The cream
            // page colour (244, 238, 224) fails on blue.
            if (Color.red(c) > 170 && Color.green(c) > 160 && Color.blue(c) < 110) {
                x0 = minOf(x0, x); x1 = maxOf(x1, x); y0 = minOf(y0, y); y1 = maxOf(y1, y)
            }
        }
        // If x1 is still −1, no yellow pixel was found.
        return if (x1 < 0) null else intArrayOf(x0, y0, x1, y1)
    }

    /** On the page, the highlight around the word is as wide, for its height, as [word] in the serif font. */
    private fun assertWord(word: String, b: Bitmap) {
        val (x0, y0, x1, y1) = highlight(b)!!
        val p = Paint().apply { typeface = Typeface.SERIF; textSize = 100f }
        // the pen runs 12 % of the size past each end, from 80 % above the baseline to 26 % below,
        // its top and bottom edges each up to 4 % in
        val r = (p.measureText(word) + 24) / 106
        // The 4 % edge inset shrinks the measured height, so the expected ratio is r × 1.04,
        // within 8 % of r.
        assertEquals(r * 1.04f, (x1 - x0 + 1f) / (y1 - y0 + 1), r * .08f)
    }

    private fun doc(name: String) = DocumentsContract.buildDocumentUri("docs", name)

    /** A documents app holding three videos and a note, in one folder ("root"). */
    class Docs : ContentProvider() {
        // The names double as document ids. notes.txt is the only one reported as text/plain.
        private val names = listOf("03 Soleil.mp4", "clip.mp4", "6 lune.MOV", "notes.txt")
        override fun onCreate() = true
        override fun query(uri: Uri, proj: Array<String>?, sel: String?, args: Array<String>?, sort: String?) =
            if (uri.path!!.endsWith("/children")) MatrixCursor(proj).apply {
                for (n in names) addRow(proj!!.map { if (it == DocumentsContract.Document.COLUMN_MIME_TYPE)
                    (if (n.endsWith(".txt")) "text/plain" else "video/mp4") else n })
            } else MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(DocumentsContract.getDocumentId(uri))) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            File(context!!.cacheDir, "video").apply { writeText("vidéo " + DocumentsContract.getDocumentId(uri)) }
                .let { ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_READ_ONLY) }
        override fun getType(uri: Uri) = "video/mp4"
        // Writes are refused: insert returns null, and update and delete report 0 rows.
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0
    }
}
