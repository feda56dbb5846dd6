/*
 * Tests the 10-trick free trial, when the trial stops allowing tricks, and the activation screen,
 * all through Licence on Robolectric's application context. Trial counts and the last-trial time
 * go through Licence, and one test rewrites the "licence" preferences directly to jump the clock.
 * The activation test checks the format of the device code shown on screen and the refusals shown
 * for an empty field and a wrong key.
 */
package fr.braretia.iris

import android.content.Context
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import fr.braretia.iris.ScreensTest.Companion.find
import fr.braretia.iris.ScreensTest.Companion.texts

/** L'essai de 10 tours, la clé d'activation et l'écran d'activation. Aucun test ne fait de clé valide. */
@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    /**
     * Application context shared by every Licence call and the SharedPreferences reads in these
     * tests.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test fun welcomeShowsTheTrialLeft() {
        // var, because the Welcome screen is rebuilt and read again after tricks are spent.
        var t = texts(Robolectric.buildActivity(WelcomeActivity::class.java).setup().get().window.decorView)
        assertTrue(t.joinToString("|"), t.any { it.endsWith("Tours gratuits restants : 10 / 10") })
        // Three paid tricks take the count from 10 to 7, and a freshly built WelcomeActivity must
        // show it.
        repeat(3) { Licence.useTrial(ctx) }
        t = texts(Robolectric.buildActivity(WelcomeActivity::class.java).setup().get().window.decorView)
        assertTrue(t.any { it.endsWith("Tours gratuits restants : 7 / 10") })
        assertTrue("Essai gratuit : 10 tours offerts" in t)
    }

    @Test fun theTenthTrickStillMarksButAnEleventhGoesToActivation() {
        val forced = Card.of(2, 12)
        repeat(9) { Licence.useTrial(ctx) }
        // After nine tricks one is left, so canUse is true and the settings code "0000" still
        // gives Admin.
        assertTrue(PinLogic.decide("0000", forced, Licence.canUse(ctx)) is PinLogic.Outcome.Admin)
        Licence.useTrial(ctx)                                   // the tenth trick is paid…
        assertEquals(0, Licence.trialsLeft(ctx))
        assertTrue(Licence.canMark(ctx))                        // …and may still mark its photo
        // Once the trial is used up, even "0000" gives NeedActivation instead of opening the
        // settings.
        assertEquals(PinLogic.Outcome.NeedActivation, PinLogic.decide("0000", forced, Licence.canUse(ctx)))
        // half an hour later, nothing paid is left to finish
        ctx.getSharedPreferences("licence", 0).edit()
            .putLong("lastTrial", System.currentTimeMillis() - 31 * 60_000L).commit()
        assertFalse(Licence.canMark(ctx))
        // the state is not in the "iris" settings that the test receiver may write
        assertFalse(ctx.getSharedPreferences("iris", 0).all.keys.any { "trial" in it.lowercase() })
    }

    @Test fun activationRefusesAnEmptyFieldAndAWrongKey() {
        val a = Robolectric.buildActivity(ActivationActivity::class.java).setup().get()
        val root = a.window.decorView
        val code = Licence.format(Licence.deviceCode(ctx))
        // Four groups of four base32 characters (A–Z, 2–7) joined by hyphens.
        assertTrue(Regex("[A-Z2-7]{4}(-[A-Z2-7]{4}){3}").matches(code))
        assertTrue(code in texts(root))
        // The button is found by its exact French label, so a change of label breaks this lookup.
        val activate = find(root) { it is Button && it.text == "Activer" }!!
        activate.performClick()
        assertTrue("Collez d'abord la clé reçue." in texts(root))
        (find(root) { it is EditText } as EditText).setText("ABCD-EFGH-2345-67AB-CDEF")
        activate.performClick()
        assertTrue("Clé refusée : elle ne correspond pas à cet appareil." in texts(root))
        assertFalse(Licence.isActivated(ctx))
        // Input that is not base32 makes activate return false instead of throwing.
        assertFalse(Licence.activate(ctx, "pas du base32 !"))
        // After both refusals, the activation screen stays open.
        assertFalse(a.isFinishing)
    }
}
