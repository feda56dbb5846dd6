/*
 * Drives AdminActivity's coding settings through its widgets and checks each change three ways:
 * the stored prefs, the live example text, and the card PinActivity passes on when a code is typed
 * on its keypad. Widgets are found by their text: after takes the sibling that follows a label,
 * and arrow looks inside the row that holds exactly three texts, the first being the row label.
 * typed turns the example's code into keypad digits, so a test can confirm that what the example
 * shows and what the keypad decodes agree under the same settings.
 */
package fr.braretia.iris

import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import fr.braretia.iris.ScreensTest.Companion.find
import fr.braretia.iris.ScreensTest.Companion.texts
import java.time.Duration

/** Réglages du codage : mode, disposition, ordre des couleurs et des symboles, exemple vivant. */
@RunWith(RobolectricTestRunner::class)
class CodingTest {
    /**
     * JUnit makes a new instance for each test, so every test starts from a freshly built screen.
     */
    private val a = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
    private val root get() = a.window.decorView
    /**
     * Runs the pending main-looper tasks, so a spinner's selection listener has stored its pref
     * before the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The view that follows its label. */
    private fun after(label: String): View {
        val l = find(root) { it is TextView && it.text == label }!!
        val p = l.parent as ViewGroup
        // This relies on the label and its control being adjacent children of the same parent.
        return p.getChildAt(p.indexOfChild(l) + 1)
    }
    private fun select(label: String, i: Int) { (after(label) as Spinner).setSelection(i); idle() }
    private fun live() = (after("Exemple") as TextView).text.toString()
    /**
     * If no radio button has that text, the cast of null fails the test.
     */
    private fun radio(t: String) = find(root) { it is RadioButton && it.text == t } as RadioButton
    /** The ▲ / ▼ of the row whose label is [row]. */
    private fun arrow(row: String, a: String) = find(find(root) { it is ViewGroup && texts(it).firstOrNull() == row && texts(it).size == 3 }!!) { it is TextView && it.text == a }!!

    /** The code of the live example, with its free digit typed as 0. */
    private fun typed() = live().substringBefore("  →").replace(" x", "0").replace(" ", "")
    /** Types [code] on the keypad: the card it hands to the camera. */
    private fun keypad(code: String): Card {
        // These prefs, the external storage dir and the uid-to-package mapping are in place before
        // PinActivity is built, since building it runs its setup.
        val p = Prefs(a)
        p.welcomeSeen = true; p.permsIntroSeen = true; p.mode = Prefs.MODE_SYSTEM_CAMERA
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(a.packageManager).setPackagesForUid(Process.myUid(), a.packageName)
        val k = Robolectric.buildActivity(PinActivity::class.java).setup().get()
        // Each character of the code clicks the keypad button whose text is that digit.
        for (d in code) find(k.window.decorView) { it is Button && it.text == d.toString() }!!.performClick()
        // The clock moves 160 ms so that work posted with a delay after the last digit has run
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(160))
        // The card is taken from the intent PinActivity started, so the code is checked all the
        // way from keypad to card.
        return CardIO.get(shadowOf(k).nextStartedActivity)
    }

    @Test fun suitOrderAndValueFirstChangeTheExampleAndTheCardACodeResolvesTo() {
        // Forcing suit 4 and value 12 pins the demo card, and refreshAll redraws the example from
        // it.
        a.prefs.forcedSuit = 4; a.prefs.forcedValue = 12; a.refreshAll()
        assertTrue(live(), live().startsWith("4 12 x  →  Dame de Carreau"))
        assertEquals(Card(4, 12), keypad(typed()))
        // The second layout entry stores valueFirst, so the value digits come before the suit
        // digit.
        select("Disposition du code", 1)
        assertTrue(a.prefs.valueFirst)
        assertTrue(live(), live().startsWith("12 4 x"))
        radio("Américain").performClick()
        assertArrayEquals(Card.AMERICAN, a.prefs.suitOrder)
        assertTrue(live(), live().startsWith("12 2 x"))        // carreau is second in the American order
        // Example: "12 2 x  →  …" is cut to "12 2 x", " x" becomes "0", giving "12 20", and
        // removing the spaces gives "1220".
        assertEquals("1220", typed())
        assertEquals(Card(4, 12), keypad("1220"))
        // under the former French order the same code meant the queen of hearts
        radio("Français").performClick()
        // The keypad decodes with the order in force, so under the French order the same digits
        // give Card(2, 12).
        assertEquals(Card(2, 12), keypad("1220"))
        select("Figures", 1)
        assertTrue(live(), live().contains("(Q♦\uFE0E)"))
    }

    @Test fun movingASuitMakesACustomOrderAndTheEdgesDoNotMove() {
        arrow("1 = ♠\uFE0E", "▲").performClick()          // the first row cannot go up
        assertArrayEquals(Card.FRENCH, a.prefs.suitOrder)
        arrow("1 = ♠\uFE0E", "▼").performClick()
        // Moving the first row down swaps the first two entries of the order.
        assertArrayEquals(intArrayOf(2, 1, 3, 4), a.prefs.suitOrder)
        assertTrue(radio("Personnalisé").isChecked)
        // The order is [2, 1, 3, 4], so spades, suit 1, is now shown with digit 2.
        assertTrue(live(), live().startsWith("2 1 x"))     // the ace of spades now has digit 2
        // "Personnalisé" alone sets no order: the check follows the order in force
        radio("Américain").performClick()
        radio("Personnalisé").performClick()
        assertArrayEquals(Card.AMERICAN, a.prefs.suitOrder)
        assertTrue(radio("Américain").isChecked)
    }

    @Test fun espModeShowsOnlyTheSymbolOrderWhichMovesAndResets() {
        // The suits panel is the grandparent of the radio buttons, and it is hidden as a whole in
        // symbol mode.
        val suits = radio("Français").parent.parent as View
        // The third Mode entry sets espMode and hides both the suits panel and the word box.
        select("Mode", 2)
        assertTrue(a.prefs.espMode)
        assertEquals(View.GONE, suits.visibility)
        assertEquals(View.GONE, a.wordBox.visibility)
        assertTrue(live(), live().startsWith("1 x x  →  ☆  Étoile\n2 x x  →  ≋  Vagues"))
        arrow("2 = ≋", "▲").performClick()
        // Moving the second symbol up swaps the first two entries: [2, 1, 3, 4, 5].
        assertArrayEquals(intArrayOf(2, 1, 3, 4, 5), a.prefs.espOrder)
        assertTrue(live(), live().startsWith("1 x x  →  ≋  Vagues"))
        // The keypad agrees with the moved order: digit 1 now gives symbol 2.
        assertEquals(Card.esp(2), keypad("1000"))
        find(root) { it.hasOnClickListeners() && texts(it) == listOf("Ordre d'origine") }!!.performClick()
        assertArrayEquals(Card.ESP_DEFAULT, a.prefs.espOrder)
        assertTrue(live(), live().startsWith("1 x x  →  ☆"))
        select("Mode", 1)
        assertEquals(View.VISIBLE, a.wordBox.visibility)
        // In the second mode the example code starts with two digits and leads to a word.
        assertTrue(live(), live().startsWith("01 x x  →  Chat"))
        select("Mode", 0)
        assertEquals(View.VISIBLE, suits.visibility)
    }
}
