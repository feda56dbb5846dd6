/*
 * Drives the print settings of AdminActivity under Robolectric against a real IPP printer, whose
 * URI and spool directory come from the system properties ipp.uri and ipp.out. Each test taps
 * views that it finds by their exact text through the shared find and texts helpers. It then polls
 * with waitFor, which sleeps and drains the main looper so results posted by background threads
 * reach the views. A print job is detected by taking a snapshot of the spool directory before
 * sending and then waiting for a new, non-empty file whose length stops changing. Other tests
 * cover the Bluetooth pocket-printer search, the Android print dialog path, the footer preview and
 * IPv6 URL handling.
 */
package fr.braretia.iris

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import fr.braretia.iris.ScreensTest.Companion.find
import fr.braretia.iris.ScreensTest.Companion.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.File
import java.net.ServerSocket
import java.time.Duration

/** Impression : l'imprimante IPP de cette machine (CUPS, posée par .ci/run), la poche, le pied de page. */
@RunWith(RobolectricTestRunner::class)
class PrintTest {
    /**
     * The typed-address test stores exactly this string, and the marked-photo test writes it
     * straight into the preferences, so both tests aim at the same printer.
     */
    private val uri = System.getProperty("ipp.uri") ?: "ipp://localhost:631/printers/iris"
    /**
     * The directory where the printer writes each job it receives. If it is missing, listFiles
     * returns null, and jobs() and newJob see an empty listing instead of failing.
     */
    private val out = File(System.getProperty("ipp.out") ?: "/var/spool/iris-print")

    /**
     * setup() takes the activity through create, start and resume, so its views are inflated and
     * laid out when the test reads them.
     */
    private fun open() = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
    /**
     * Runs only the tasks already queued on the main looper. Delayed tasks stay queued until the
     * clock is advanced with idleFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Matches the first view that has a click listener and whose texts are exactly [text]. A row
     * holding any other text does not match, and the !! fails the test when nothing matches.
     */
    private fun click(root: View, text: String) = find(root) { it.hasOnClickListeners() && texts(it) == listOf(text) }!!.performClick()
    /**
     * Matched by exact text. If no switch matches, the cast of null throws and the test fails.
     */
    private fun switch(root: View, text: String) = find(root) { it is Switch && it.text == text } as Switch
    /**
     * Returns whichever AlertDialog was shown last in this test, so it must be called right after
     * the action that opens the dialog.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Attend que [done] soit vrai, en laissant passer les envois du fil d'arrière-plan. */
    private fun waitFor(done: () -> Boolean) {
        // The 30-second deadline counts from the first call of waitFor, not from each poll.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            // Asserts before sleeping, so a condition that never becomes true fails with "délai
            // dépassé" instead of hanging the run.
            assertTrue("délai dépassé", System.currentTimeMillis() < end)
            Thread.sleep(50)
            // Without draining the looper here, view updates posted from the worker thread would
            // never run, and a done() that reads view text would stay false until the deadline.
            idle()
        }
    }

    /**
     * Name, size and modification time together identify one version of a file, so a job rewritten
     * under an old name still counts as new.
     */
    private fun key(f: File) = "${f.name} ${f.length()} ${f.lastModified()}"
    /**
     * A snapshot of the spool directory, taken before an action so that newJob can ignore earlier
     * jobs.
     */
    private fun jobs() = out.listFiles().orEmpty().map { key(it) }.toSet()

    /** Le travail arrivé à la sortie de l'imprimante depuis [before], une fois entièrement écrit. */
    private fun newJob(before: Set<String>): File {
        // f and size keep the previous poll, so a job is accepted only when two polls 50 ms apart
        // see the same file at the same length. For example, 10 000 then 25 000 bytes keeps
        // waiting, while 25 000 then 25 000 returns.
        var f: File? = null
        var size = -1L
        waitFor {
            // Empty files are skipped because the printer may create the file before it writes any
            // bytes.
            val g = out.listFiles().orEmpty().firstOrNull { key(it) !in before && it.length() > 0 }
            val still = g != null && g == f && g.length() == size
            f = g; size = g?.length() ?: -1
            still
        }
        // waitFor returns only when still is true, and still requires g to be non-null, so f is
        // set at this point.
        return f!!
    }

    private fun typeAddress(a: AdminActivity, typed: String) {
        // Opens the address dialog, types into its first EditText and confirms. idle() then lets
        // the save and the background check start before the caller asserts.
        click(a.window.decorView, "Saisir l'adresse")
        val d = dialog()
        (find(d.window!!.decorView) { it is EditText } as EditText).setText(typed)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Le compte rendu de l'imprimante réseau, sous son nom. */
    private fun info(a: AdminActivity) =
        (find(a.window.decorView) { it is TextView && it.text == "Saisir l'adresse" }!!.parent as ViewGroup).getChildAt(1) as TextView

    /**
     * isShown skips hidden spinners whose first item is the same, and the first adapter item tells
     * the spinners apart.
     */
    private fun spinner(root: View, first: String) = find(root) { it is Spinner && it.isShown && it.adapter.getItem(0) == first } as Spinner

    /**
     * NATIVE graphics mode gives bitmaps real pixels and real compression, which the JPEG test
     * page below depends on.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun typedAddressOfTheLocalPrinterIsCheckedAndItsTestPageReachesTheOutput() {
        val a = open()
        // The IPP address row stays hidden until printing is enabled, so this switch has to be
        // turned on first.
        switch(a.window.decorView, "Imprimer la photo marquée").isChecked = true
        assertTrue(a.prefs.printEnabled)
        typeAddress(a, uri)
        assertEquals(uri, a.prefs.ippUri)
        assertTrue(uri in texts(a.window.decorView))
        val info = info(a)
        // While the background check runs, the info line starts with "Vérification". Waiting until
        // it changes lets the assertion read the final report.
        waitFor { !info.text.startsWith("Vérification") }
        // le modèle, les formats (dont JPEG), l'état
        assertTrue(info.text.toString(), info.text.startsWith("Modèle : ") && ", jpeg," in info.text && "État : prête" in info.text)

        // The snapshot is taken before the click, so only the job from this test page is picked
        // up.
        val before = jobs()
        click(a.window.decorView, "Page de test")
        waitFor { info.text.startsWith("Envoyé") }
        // The success line names the MIME type that was sent, and it must be JPEG.
        assertTrue(info.text.endsWith("(image/jpeg)"))
        val job = newJob(before).readBytes()
        // The bytes FF D8 open every JPEG file, so this shows the printer received a JPEG stream
        // unchanged.
        assertEquals(0xFF, job[0].toInt() and 0xFF)
        assertEquals(0xD8, job[1].toInt() and 0xFF)
        // A size floor that a blank or truncated image would not reach.
        assertTrue(job.size > 20_000)
    }

    @Test fun noPrinterOrAnAddressWhereNothingListensGivesAnError() {
        val a = open()
        switch(a.window.decorView, "Imprimer la photo marquée").isChecked = true
        // With no address saved, the error appears at once, so no waitFor is needed.
        click(a.window.decorView, "Page de test")
        assertEquals("Choisissez d'abord une imprimante", info(a).text.toString())
        // ServerSocket(0) takes a free port and use closes it straight away, so nothing is
        // listening there when the app connects.
        val port = ServerSocket(0).use { it.localPort }
        typeAddress(a, "localhost:$port")
        // une adresse nue prend le chemin IPP par défaut
        assertEquals("ipp://localhost:$port/ipp/print", a.prefs.ippUri)
        val info = info(a)
        waitFor { !info.text.startsWith("Vérification") }
        // Connecting to the closed port fails, and the report starts with this prefix followed by
        // the error.
        assertTrue(info.text.toString(), info.text.startsWith("Imprimante injoignable : "))
    }

    @Test fun anIpv6PrinterAddressKeepsOnePairOfBrackets() {
        // httpUrl rewrites the ipp scheme to http and keeps the port, and the IPv6 literal keeps a
        // single pair of brackets.
        assertEquals("http://[fe80::1]:631/ipp/print", Ipp.httpUrl("ipp://[fe80::1]:631/ipp/print").toString())
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun thePrintScreenRecreatedBehindTheAndroidPrintDialogCloses() {
        val app = RuntimeEnvironment.getApplication()
        // With PRINTER_ANDROID chosen, PrintActivity hands the page to the system print dialog
        // instead of sending it itself.
        Prefs(app).printer = Prefs.PRINTER_ANDROID
        val c = Robolectric.buildActivity(PrintActivity::class.java, PrintActivity.intent(app, Ipp.testPage(app, "Android"))).setup()
        assertFalse(c.get().isFinishing)
        // recreate() rebuilds the activity, as a configuration change would while the system
        // dialog is on top. The rebuilt instance must finish itself rather than stay behind the
        // dialog.
        c.recreate()
        assertTrue(c.get().isFinishing)
    }

    @Test fun printerChoiceShowsItsBoxAndAsksForTheOverlayInArmedMode() {
        val a = open()
        val root = a.window.decorView
        val print = switch(root, "Imprimer la photo marquée")
        // Before printing is enabled, both the address row and the footer switch are hidden.
        assertFalse(find(root) { it is TextView && it.text == "Saisir l'adresse" }!!.isShown)
        assertFalse(switch(root, "Imprimer mes coordonnées").isShown)
        print.isChecked = true
        assertTrue(switch(root, "Imprimer mes coordonnées").isShown)
        // IPP par défaut : pas besoin d'afficher par-dessus les autres applis
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Position 1 of the printer spinner is the pocket printer, as the next assertion shows.
        spinner(root, "Imprimante réseau (IPP, Wi-Fi)").setSelection(1)
        idle()
        assertEquals(Prefs.PRINTER_POCKET, a.prefs.printer)
        assertTrue(find(root) { it is TextView && it.text == "Rechercher l'imprimante de poche" }!!.isShown)
        assertFalse(find(root) { it is TextView && it.text == "Saisir l'adresse" }!!.isShown)
        // Choosing the pocket printer asks for the overlay permission once: it records
        // overlayAsked and shows a dialog about printing in armed mode.
        assertTrue(a.prefs.overlayAsked)
        assertTrue("Impression en mode armé" in texts(dialog().window!!.decorView))
        // The trigger spinner stores its position, so position 2 is saved as 2.
        spinner(root, "Tout de suite").setSelection(2)
        idle()
        assertEquals(2, a.prefs.printTrigger)
        // réglages avancés : le délai d'effacement enregistre sa valeur, pas sa position
        click(root, "Réglages avancés  ▾")
        // The position is looked up in VANISH_DELAYS, so the spinner has to store 300 seconds
        // rather than the position itself.
        spinner(root, "10 s").setSelection(Prefs.VANISH_DELAYS.indexOf(300))
        idle()
        assertEquals(300, a.prefs.vanishDelaySec)
    }

    @Test fun pocketSearchAsksItsPermissionsThenListsBondedPrinters() {
        val app = RuntimeEnvironment.getApplication()
        val bt = BluetoothAdapter.getDefaultAdapter()
        val sprocket = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(sprocket).setName("HP Sprocket 200")
        val speaker = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")
        shadowOf(speaker).setName("JBL Flip")
        // Two bonded devices, only one of them a printer, so the search must filter by name.
        shadowOf(bt).setBondedDevices(setOf(sprocket, speaker))
        Prefs(app).apply { printEnabled = true; printer = Prefs.PRINTER_POCKET }
        val b = open()
        val root = b.window.decorView
        assertTrue("Aucune imprimante de poche" in texts(root))

        // sans autorisation : demandée d'abord, la recherche suit quelle que soit la réponse
        click(root, "Rechercher l'imprimante de poche")
        // The shadow records the last permission request, so the test can answer it by hand with
        // the same request code.
        val asked = shadowOf(b).lastRequestedPermission
        assertEquals(REQ_POCKET, asked.requestCode)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Every permission is denied. The pending action is then cleared and a dialog still
        // appears, which is dismissed before the second attempt.
        b.onRequestPermissionsResult(REQ_POCKET, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertNull(b.pocketAfter)
        dialog().dismiss()

        // Grants exactly the permissions the search asks for, so the second tap skips the request
        // and searches at once.
        shadowOf(app).grantPermissions(*Pocket.permissions())
        click(root, "Rechercher l'imprimante de poche")
        val d = dialog()
        // Only the printer is listed, labelled as name, "(Bluetooth)", a dash and the brand; the
        // speaker is left out.
        assertEquals(listOf("HP Sprocket 200 (Bluetooth) — HP Sprocket"), (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it) })
        shadowOf(d).clickOnItem(0)
        idle()
        // Picking the item stores both the device name and the brand key that the install hint
        // relies on.
        assertEquals("HP Sprocket 200", b.prefs.pocketName)
        assertEquals("sprocket", b.prefs.pocketBrand)
        val t = texts(root)
        assertTrue("HP Sprocket 200 — HP Sprocket" in t)
        // No app of the brand is installed yet, so the screen asks for it to be installed.
        assertTrue(t.any { it.startsWith("Installez l'appli de la marque") })
    }

    @Test fun pocketHintFollowsTheBrandAppInstalledMeanwhile() {
        val app = RuntimeEnvironment.getApplication()
        Prefs(app).apply { printEnabled = true; printer = Prefs.PRINTER_POCKET; pocketName = "HP Sprocket 200"; pocketBrand = "sprocket" }
        val c = Robolectric.buildActivity(AdminActivity::class.java).setup()
        val root = c.get().window.decorView
        assertTrue(texts(root).any { it.startsWith("Installez l'appli de la marque") })

        // A share activity in the brand's package that accepts image/jpeg, registered for
        // ACTION_SEND so the screen can detect that the app is now installed.
        val share = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.hp.sprocket"; name = "Share" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType("image/jpeg"), share)
        // Leaving the screen and coming back makes it check the installed apps again, so the hint
        // changes without rebuilding the activity.
        c.pause().stop().restart().start().resume()
        assertTrue(texts(root).any { it.startsWith("L'appli de la marque est installée") })
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun markedPhotoPreparedForPrintingGoesToTheLocalPrinter() {
        val app = RuntimeEnvironment.getApplication()
        // The preferences are set directly rather than through the screen, so this test covers
        // only the prepare-and-send path.
        val prefs = Prefs(app).apply { printEnabled = true; printer = Prefs.PRINTER_IPP; ippUri = uri; printTrigger = 0; printVanish = false }
        // BitmapFactory decodes an immutable bitmap by default, so a mutable ARGB_8888 copy is
        // made for prepare to draw on.
        val photo = BitmapFactory.decodeStream(javaClass.getResourceAsStream("/astronaut.jpg")).copy(Bitmap.Config.ARGB_8888, true)
        val eyes = listOf(Eye(200f, 170f, 9f), Eye(260f, 172f, 9f))
        // prepare returns the file to print or null, and the !! fails the test on null.
        val file = Printing.prepare(app, photo, Marker.Result(photo, false, eyes), Card.of(2, 12), prefs)!!
        val before = jobs()
        PrintNow.ready(app, file, null)
        val job = newJob(before).readBytes()
        // The job must equal the prepared file byte for byte, so nothing re-encodes it on the way
        // to the printer.
        assertTrue(job.contentEquals(file.readBytes()))
        assertEquals(0xD8, job[1].toInt() and 0xFF)
    }

    /** Le champ de la fiche qui suit son libellé. */
    private fun field(root: View, label: String): EditText {
        // EditText is itself a TextView, so it is excluded to find the label and not a field that
        // happens to hold the same text.
        val l = find(root) { it is TextView && it !is EditText && it.text == label }!!
        val p = l.parent as ViewGroup
        // Relies on each field coming right after its label inside the same parent.
        return p.getChildAt(p.indexOfChild(l) + 1) as EditText
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun footerPreviewShowsTheTypedFieldsAndDropsWhatDoesNotFit() {
        val a = open()
        val root = a.window.decorView
        switch(root, "Imprimer la photo marquée").isChecked = true
        // The preview image is the first child of the group that holds the fields.
        val preview = (field(root, "Nom").parent as ViewGroup).getChildAt(0) as ImageView
        // Before anything is typed, the preview shows the default contact values on two lines.
        assertEquals("Jean Exemple - site.example\n+33 (6) 00 00 00 00", preview.contentDescription)
        field(root, "Nom").setText("Jean Dupont")
        field(root, "Site Internet").setText("")
        field(root, "Téléphone").setText("06 12 34 56 78")
        // Advances the looper clock by 300 ms, so tasks posted with a delay up to that time run:
        // the save and the preview redraw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals("Jean Dupont", a.prefs.contactName)
        // The emptied website field is dropped, leaving name and phone joined by a newline.
        assertEquals("Jean Dupont\n06 12 34 56 78", preview.contentDescription)
        val band = (preview.drawable as BitmapDrawable).bitmap
        // At least one pixel has a red channel below 100, so text was actually drawn on the band.
        assertTrue((0 until band.width).any { x -> (0 until band.height).any { y -> Color.red(band.getPixel(x, y)) < 100 } })
        assertTrue(texts(root).none { it.startsWith("Ne tient pas") })

        // huit rubriques : deux colonnes de trois au plus, les dernières restent hors de la photo
        mapOf("Site Internet" to "jeandupont.fr", "E-mail" to "jean@dupont.fr", "Facebook" to "jeanmagie",
            "Instagram" to "jeanmagie", "TikTok" to "jeantok", "YouTube" to "jeanmagie").forEach { (k, v) -> field(root, k).setText(v) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // The overflow notice names the dropped items in order. TikTok appears as its @ handle and
        // YouTube as its label.
        assertTrue("Ne tient pas sur la photo : @jeantok, YouTube" in texts(root))
        assertTrue("@jeantok" !in preview.contentDescription)

        switch(root, "Imprimer mes coordonnées").isChecked = false
        // Unchecking the footer switch clears the preference and hides the preview.
        assertTrue(!a.prefs.printFooter && !preview.isShown)
    }
}
