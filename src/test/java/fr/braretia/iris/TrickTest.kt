/*
 * Drives the trick settings of AdminActivity and checks their effects elsewhere in the app. Those
 * effects are the card, word or symbol that PinActivity hands on after the force code, the notes
 * that NoteActivity shows, the .txt files written through the MediaStore, and the widgets or
 * shortcuts pinned to the home screen. Views are found by their current text through the shared
 * find and texts helpers, and each edit is saved to Prefs at once. Many assertions therefore read
 * a.prefs straight after a setText or a selection. Results that go through another activity are
 * read from the next intent the shadow recorded, which that read consumes.
 */
package fr.braretia.iris

import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.pm.ShortcutManager
import android.os.Looper
import android.view.View
import android.widget.EditText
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.text.DateFormat
import java.util.Date

/** Réglages du tour : carte forcée, mots, documents, et les notes qu'ils donnent. */
@RunWith(RobolectricTestRunner::class)
class TrickTest {
    private fun open() = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun click(root: View, text: String) = find(root) { it.hasOnClickListeners() && texts(it) == listOf(text) }!!.performClick()
    /**
     * Unlike the print tests, this does not filter on isShown, so a hidden spinner with the same
     * first item can match.
     */
    private fun spinner(root: View, first: String) = find(root) { it is Spinner && it.adapter.getItem(0) == first } as Spinner
    /**
     * Finds a field by its current content, so after an edit the new text must be used to find it
     * again.
     */
    private fun field(root: View, text: String) = find(root) { it is EditText && it.text.toString() == text } as EditText
    /**
     * first() throws when no shown text starts with [start].
     */
    private fun label(a: AdminActivity, start: String) = texts(a.window.decorView).first { it.startsWith(start) }
    /**
     * Takes the next activity that the settings screen started, builds NoteActivity from that
     * intent and returns what it shows. Each call consumes one started intent.
     */
    private fun note(a: AdminActivity) =
        texts(Robolectric.buildActivity(NoteActivity::class.java, shadowOf(a).nextStartedActivity).setup().get().window.decorView)

    /** Types [pin] on the keypad (PinActivity, the launcher), past its welcome and permission screens. */
    private fun type(pin: String): PinActivity {
        val p = Prefs(org.robolectric.RuntimeEnvironment.getApplication())
        // Both flags skip the welcome and permission screens, so PinActivity opens straight onto
        // its keypad.
        p.welcomeSeen = true
        p.permsIntroSeen = true
        val k = Robolectric.buildActivity(PinActivity::class.java).setup().get()
        // Each character is tapped on the key whose only text is that character.
        for (c in pin) click(k.window.decorView, c.toString())
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        return k
    }

    @Test fun forceCodeOnTheKeypadGivesTheCardWordOrSymbolChosenInTheSettings() {
        val a = open()
        a.prefs.mode = Prefs.MODE_IN_APP          // the keypad hands the card to the in-app camera
        val root = a.window.decorView
        spinner(root, "♠ Pique").setSelection(1)
        spinner(root, "As").setSelection(11)
        idle()
        assertEquals("Carte forcée : Dame de Cœur  (D♥)", label(a, "Carte forcée :"))
        // Typing the force code makes PinActivity start the camera with the forced card attached,
        // and CardIO.get reads it back.
        assertEquals(Card(2, 12), CardIO.get(shadowOf(type(Card.FORCE_CODE)).nextStartedActivity))

        a.prefs.espMode = true
        a.refreshAll()
        // In ESP mode the suit and rank row is hidden by its parent, and a symbol spinner takes
        // its place.
        assertEquals(View.GONE, (spinner(root, "♠ Pique").parent as View).visibility)
        spinner(root, "☆  Étoile").setSelection(2)
        idle()
        assertEquals("Symbole forcé : □  Carré", label(a, "Symbole forcé :"))
        // Position 2 of the symbol spinner gives Card.esp(3), the square in the label.
        assertEquals(Card.esp(3), CardIO.get(shadowOf(type(Card.FORCE_CODE)).nextStartedActivity))

        a.prefs.espMode = false
        a.prefs.wordMode = true
        a.refreshAll()
        spinner(root, "01 Chat").setSelection(4)
        idle()
        // Position 4 of the word spinner shows as number 05, so the label numbers words from 1.
        assertEquals("Mot forcé : Étoile  (n° 05)", label(a, "Mot forcé :"))
        type(Card.FORCE_CODE)
        // In word mode the force code stores the forced word as the last word chosen.
        assertEquals("Étoile", a.prefs.lastWord)
        // a blank forced word gives the first word, and the label says so
        a.prefs.words = listOf("", "Lune")
        a.refreshAll()
        assertEquals("Mot forcé : Lune  (n° 02)", label(a, "Mot forcé :"))
        type(Card.FORCE_CODE)
        assertEquals("Lune", a.prefs.lastWord)
    }

    @Test fun chosenWordFillsTheNotePredatedOrNot() {
        val a = open()
        a.prefs.wordMode = true
        a.prefs.forcedWord = 5
        type(Card.FORCE_CODE)
        val fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        // The note's date must equal now minus [h] hours, or one minute later, so a minute
        // boundary crossed between reading the clock and rendering the note still matches.
        fun dated(h: Int, t: List<String>, from: Long) = (0..1).any { fmt.format(Date(from + it * 60_000L - h * 3_600_000L)) in t }

        click(a.window.decorView, "Voir")
        var t0 = System.currentTimeMillis()
        var t = note(a)
        assertTrue("Liste de courses" in t)
        // The forced word takes one line of the shopping list.
        assertTrue("Lait\nPain complet\nTomates\nÉtoile\nCafé\nPâtes\nFromage râpé\nLessive" in t)
        // Predating is on by default and pushes the note's date back 20 hours.
        assertTrue(dated(20, t, t0))

        (find(a.window.decorView) { it is Switch && it.text == "Antidater les notes" } as Switch).isChecked = false
        assertFalse(a.prefs.docPredate)
        click(a.window.decorView, "Voir")
        t0 = System.currentTimeMillis()
        t = note(a)
        // With predating off, the note carries the current time.
        assertTrue(dated(0, t, t0))
    }

    @Test fun txtFilesCarryTheChosenWordOnlyWithTheSwitchOn() {
        val a = open()
        val cr = shadowOf(a.contentResolver)
        // Inserts get ids 1, 2 and so on, and each matching content URI is backed by an in-memory
        // buffer that collects what the app writes.
        cr.setNextDatabaseIdForInserts(1)
        val files = (1..4).map { java.io.ByteArrayOutputStream().also { o ->
            cr.registerOutputStream(android.net.Uri.parse("content://media/external/file/$it"), o) } }
        // With the switch off, choosing a word only stores it. The insert list asserted below
        // holds the second call's files only.
        DocStore.chosen(a, Card(0, 3, "Soleil"))
        assertEquals("Soleil", a.prefs.lastWord)
        (find(a.window.decorView) { it is Switch && it.text == "Écrire aussi des .txt dans Documents" } as Switch).isChecked = true
        DocStore.chosen(a, Card(0, 5, "Étoile"))
        val until = System.currentTimeMillis() + 5000
        // Polls up to 5 seconds until every buffer has received data, because the writes may
        // finish after chosen returns.
        while (files.any { it.size() == 0 } && System.currentTimeMillis() < until) Thread.sleep(20)
        // One insert per default document, named after its title plus .txt and kept in order.
        assertEquals(Docs.DEFAULTS.map { it.title + ".txt" },
            cr.insertStatements.map { it.contentValues.getAsString(android.provider.MediaStore.MediaColumns.DISPLAY_NAME) })
        assertEquals("Documents/Imael Vision/", cr.insertStatements[0].contentValues.getAsString(android.provider.MediaStore.MediaColumns.RELATIVE_PATH))
        // Each file holds the document text run through Docs.plain with the chosen word.
        assertEquals(Docs.DEFAULTS.map { Docs.plain(it.text, "Étoile") }, files.map { it.toString("UTF-8") })
    }

    @Test fun editsAreKeptAndAnEmptyWordRowShowsEmpty() {
        val a = open()
        val root = a.window.decorView
        field(root, "Chat").setText("Chien")
        field(root, "Liste de courses").setText("Courses")
        field(root, Docs.DEFAULTS[0].text).setText("Lait\n{MOT}")
        // The edit is saved at once, with no looper idle needed.
        assertEquals("Chien", a.prefs.words[0])
        assertEquals(Docs.Doc("Courses", "Lait\n{MOT}"), a.prefs.docs[0])

        // ✕ on word 2, then one more word: an empty row at the end, at the cap
        (field(root, "Maison").parent as View).let { row -> find(row) { texts(it) == listOf("✕") }!!.performClick() }
        // After removing word 2, the following words move up and the spinner renumbers them, so
        // Soleil becomes 02.
        assertEquals("02 Soleil", spinner(root, "01 Chien").adapter.getItem(1))
        click(root, "Ajouter un mot")
        click(root, "Ajouter un mot")
        // The 26 defaults drop to 25 after the removal. The first tap adds an empty 26th word, and
        // the second tap is ignored at the cap.
        assertEquals(26, a.prefs.words.size)
        assertEquals("", a.prefs.words[25])
        // The list shows only part of the rows: 26 words minus the 18 still hidden leaves 8 rows
        // shown before expanding.
        click(root, "Voir les 18 autres mots")
        val last = field(root, "")
        // The first text in each row is its number, so the new empty row is number 26.
        assertEquals("26", texts(last.parent as View)[0])
        assertEquals("26", spinner(root, "01 Chien").adapter.getItem(25))
        // ▼ on word 1
        (field(root, "Chien").parent as View).let { row -> find(row) { texts(it) == listOf("▼") }!!.performClick() }
        // ▼ swaps word 1 with the word below it.
        assertEquals(listOf("Soleil", "Chien"), a.prefs.words.take(2))

        val again = open().window.decorView
        // A fresh activity reads the stored preferences. field throws if any kept value is
        // missing.
        for (kept in listOf("Soleil", "Chien", "Courses", "Lait\n{MOT}")) field(again, kept)
    }

    @Test fun resetsAskFirstThenBringBackTheProposedWordsAndTexts() {
        val p = Prefs(org.robolectric.RuntimeEnvironment.getApplication())
        p.words = listOf("Lune")
        p.docs = listOf(Docs.Doc("A", "B"))
        val a = open()
        val root = a.window.decorView
        click(root, "Remettre les 26 mots proposés")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); idle()
        // The negative button cancels, so the words stay as they were.
        assertEquals(listOf("Lune"), a.prefs.words)
        click(root, "Remettre les 26 mots proposés")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(Card.DEFAULT_WORDS, a.prefs.words)
        // After the reset, the screen is rebuilt with the default first word.
        field(root, "Chat")
        click(root, "Remettre les textes proposés")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(Docs.DEFAULTS, a.prefs.docs)
        field(root, "Liste de courses")
    }

    @Test fun notesWidgetsShowTheTitlesAndOpenTheirNotes() {
        val mgr = AppWidgetManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
        // Without pin support the screen falls back to shortcuts, as the next test shows.
        shadowOf(mgr).setRequestPinAppWidgetSupported(true)
        val c = Robolectric.buildActivity(AdminActivity::class.java).setup()
        val a = c.get()
        click(a.window.decorView, "Poser les notes sur l'écran d'accueil")
        // the launcher confirms each one while the settings are paused; back, the next one
        repeat(3) { idle(); c.pause().resume() }
        idle()
        // One widget is pinned per default note, after the three pause and resume cycles above.
        val ids = mgr.getAppWidgetIds(ComponentName(a, NoteWidget::class.java))
        val views = ids.map { shadowOf(mgr).getViewFor(it) }
        assertEquals(Docs.DEFAULTS.map { it.title }, views.map { it.findViewById<TextView>(R.id.note_label).text.toString() })
        field(a.window.decorView, "Prédiction").setText("Mon pari")
        // Editing a title updates the pinned widget straight away.
        assertEquals("Mon pari", views[2].findViewById<TextView>(R.id.note_label).text.toString())
        views[2].findViewById<View>(R.id.note_root).performClick()
        val i = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(NoteActivity::class.java.name, i.component!!.className)
        // Tapping the third widget opens NoteActivity with document index 2.
        assertEquals(2, i.getIntExtra(NoteActivity.EXTRA_DOC, -1))
    }

    @Test fun withoutWidgetsNotesBecomeShortcutsAndWithNeitherTheScreenSaysSo() {
        val a = open()
        val sm = a.getSystemService(ShortcutManager::class.java)
        shadowOf(sm).setIsRequestPinShortcutSupported(false)
        click(a.window.decorView, "Poser les notes sur l'écran d'accueil")
        // With neither widgets nor shortcuts supported, the notes button shows a "Bureau refusé"
        // dialog and the folder button shows a toast.
        assertEquals("Bureau refusé", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        click(a.window.decorView, "Poser le dossier")
        assertEquals("L'écran d'accueil de ce téléphone n'accepte pas qu'une appli y pose un dossier.", ShadowToast.getTextOfLatestToast())

        shadowOf(sm).setIsRequestPinShortcutSupported(true)
        click(a.window.decorView, "Poser les notes sur l'écran d'accueil")
        // With shortcut support, one shortcut, note0, ends up pinned, and it opens document 0.
        assertEquals(listOf("note0"), sm.pinnedShortcuts.map { it.id })
        assertEquals(0, sm.pinnedShortcuts[0].intent!!.getIntExtra(NoteActivity.EXTRA_DOC, -1))
    }

    @Test fun folderWidgetCarriesTheFolderNameAndListsTheNotes() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        val mgr = AppWidgetManager.getInstance(app)
        shadowOf(mgr).setRequestPinAppWidgetSupported(true)
        val a = open()
        click(a.window.decorView, "Poser le dossier")
        // single() fails unless exactly one folder widget was pinned.
        val id = mgr.getAppWidgetIds(ComponentName(a, NoteFolderWidget::class.java)).single()
        field(a.window.decorView, "Notes").setText("Recettes")
        assertEquals("Recettes", a.prefs.docFolderName)
        val w = shadowOf(mgr).getViewFor(id)
        // The folder name field updates both the preference and the widget label.
        assertEquals("Recettes", w.findViewById<TextView>(R.id.note_label).text.toString())
        w.findViewById<View>(R.id.note_root).performClick()
        val list = Robolectric.buildActivity(NoteActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val t = texts(list.window.decorView)
        assertTrue(t.containsAll(listOf("Recettes") + Docs.DEFAULTS.map { it.title }))
        // In the folder list, tapping the Prédiction row opens that note, index 2.
        ScreensTest.rowOf(list.window.decorView, "Prédiction")!!.performClick()
        assertEquals(2, shadowOf(list).nextStartedActivity.getIntExtra(NoteActivity.EXTRA_DOC, -1))
    }

    @Test fun clearingTheNotesLeavesThemBlank() {
        val a = open()
        a.prefs.lastWord = "Étoile"
        click(a.window.decorView, "Vider les notes")
        // Clearing the notes forgets the last word chosen.
        assertNull(a.prefs.lastWord)
        (find(a.window.decorView) { texts(it) == listOf("Voir") && it.hasOnClickListeners() && (it.parent as View).let { r -> "Ne pas oublier" in texts(r) } })!!.performClick()
        val t = note(a)
        // With no word chosen, that line shows « … » where the word would go.
        assertTrue("Appeler le garagiste avant jeudi.\nRendre le livre à Claire.\nCadeau de Julie : quelque chose avec « … ».\n" +
            "Prendre rendez-vous chez le dentiste.\nArroser les plantes du balcon." in t)
        assertFalse(t.any { "Étoile" in it })
    }
}
