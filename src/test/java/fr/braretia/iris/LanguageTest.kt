/*
 * Checks that the screens show English texts on a device set to en-rUS and French texts otherwise.
 * Each test builds an activity with Robolectric and gathers its visible strings through
 * ScreensTest.texts, then looks for expected phrases. Tr keeps its language from one test to the
 * next, so backToFrench runs after every test. One test also parses assets/lang/en.tsv with
 * Tr.parse to prove that no shown string is still a French key that has a different English value.
 */
package fr.braretia.iris

import android.app.Activity
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import fr.braretia.iris.ScreensTest.Companion.texts

/** Anglais hors du français : la table assets/lang/en.tsv et les ressources values/. */
@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    /**
     * setup() creates, starts and resumes the activity, so the list holds every text under its
     * decor view as a user would see it on opening the screen.
     */
    private fun shown(c: Class<out Activity>) = texts(Robolectric.buildActivity(c).setup().get().window.decorView)

    /** Tr garde sa langue d'un test à l'autre : on la rend au français. */
    @After fun backToFrench() {
        // The qualifiers are set before the activity is built, so the Activity handed to Tr.init
        // carries the French configuration.
        RuntimeEnvironment.setQualifiers("fr-rFR")
        Tr.init(Robolectric.buildActivity(Activity::class.java).get())
    }

    @Test @Config(qualifiers = "en-rUS") fun anEnglishPhoneShowsTheEnglishTexts() {
        val pin = shown(PinActivity::class.java)
        // Passing the whole list as the message shows every text when the check fails; the hint is
        // matched as one two-line string.
        assertTrue(pin.toString(), "Enter your code" in pin && "First use:\ntype 0000 to set up the app" in pin)
        val admin = shown(AdminActivity::class.java)
        assertTrue("Settings" in admin && "Done" in admin && "Opening" in admin && "Automated tests (adb)" in admin)
        assertTrue("Armed: phone's camera, marked photo in the gallery" in admin)
        val welcome = shown(WelcomeActivity::class.java)
        // endsWith, not equality, so the check ignores whatever comes before the count in that
        // text.
        assertTrue("Welcome" in welcome && welcome.any { it.endsWith("Free tricks left: 10 / 10") })
    }

    /** Un écran rouvert en premier dans un nouveau processus, où Tr part du français. */
    @Test @Config(qualifiers = "en-rUS") fun aScreenOpenedFirstFollowsTheEnglishPhone() {
        // Resets Tr to French and then switches the phone to English without calling Tr.init
        // again, so ActivationActivity must follow the phone's language on its own as the first
        // screen opened.
        backToFrench()
        RuntimeEnvironment.setQualifiers("en-rUS")
        val root = Robolectric.buildActivity(ActivationActivity::class.java).setup().get().window.decorView
        // The field's hint is added to the list so that its placeholder is checked as well.
        val shown = texts(root) + (ScreensTest.find(root) { it is EditText } as EditText).hint.toString()
        assertTrue(shown.toString(), "Buy a key" in shown && "Paste your key here" in shown)
        val table = Tr.parse(RuntimeEnvironment.getApplication().assets.open("lang/en.tsv").bufferedReader().readText())
        // A string counts as untranslated only if it is a key of the English table that maps to a
        // different value; strings the table maps to themselves pass.
        val french = shown.filter { it in table && table[it] != it }
        assertTrue(french.toString(), french.isEmpty())
    }

    /**
     * There is no qualifier override here, and the test expects the French texts.
     */
    @Test fun aFrenchPhoneShowsTheFrenchTexts() {
        assertTrue("Entrez votre code" in shown(PinActivity::class.java))
        val welcome = shown(WelcomeActivity::class.java)
        assertTrue("Bienvenue" in welcome && welcome.any { it.endsWith("Tours gratuits restants : 10 / 10") })
    }
}
