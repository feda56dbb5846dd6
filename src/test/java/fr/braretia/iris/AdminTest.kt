/*
 * Drives the settings screen under Robolectric. Each test builds AdminActivity with open(), finds
 * views in the decor tree by type or by their exact text, and acts on them. It then checks the
 * stored Prefs or the activity that was started next. The main looper is idled after a spinner
 * selection or a click that posts work, because the listeners and tour overlays only run once
 * queued messages are drained.
 */
package fr.braretia.iris

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import fr.braretia.iris.ScreensTest.Companion.find
import fr.braretia.iris.ScreensTest.Companion.texts

/** L'écran des réglages : son cadre, la photo, l'aide, la visite et « À propos ». */
@RunWith(RobolectricTestRunner::class)
class AdminTest {
    private fun open() = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Matches on hasOnClickListeners as well as on the label, so a plain caption with the same
     * words is skipped. A missing button fails here through !!.
     */
    private fun click(root: View, text: String) = find(root) { it.hasOnClickListeners() && texts(it) == listOf(text) }!!.performClick()

    /**
     * After the first idle the stored mode must still be MODE_ARMED, so the spinner's initial
     * selection callback must not overwrite it. The later setSelection needs another idle before
     * its listener stores the new mode and marks the screen as seen.
     */
    @Test fun openingModeSpinnerStoresTheModeAndIgnoresTheFirstLayout() {
        val a = open()
        idle()
        assertEquals(Prefs.MODE_ARMED, a.prefs.mode)
        val modes = find(a.window.decorView) { it is Spinner } as Spinner
        modes.setSelection(Prefs.MODE_IN_APP)
        idle()
        assertEquals(Prefs.MODE_IN_APP, a.prefs.mode)
        assertTrue(a.prefs.adminSeen)
    }

    @Test fun helpButtonsOpenTheirScreens() {
        val a = open()
        click(a.window.decorView, "Aide en vidéo")
        assertEquals(HelpActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // nextStartedActivity takes the next entry from the queue, so each check sees only the
        // activity started by the click just before it.
        click(a.window.decorView, "Autorisations")
        assertEquals(PermissionsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        (find(a.window.decorView) { it is Switch && it.text == "Tests automatisés (adb)" } as Switch).isChecked = true
        assertTrue(a.prefs.testAdb)
    }

    @Test fun tourShowsItsFirstStepOverTheScreenAndPasserEndsIt() {
        val a = open()
        val decor = a.window.decorView as ViewGroup
        val before = decor.childCount
        click(decor, "Visite guidée")
        idle()
        // The tour adds exactly two views to the decor. The same count must come back after «
        // Passer ».
        assertEquals(before + 2, decor.childCount)
        // Each tour step pairs the card view (first) with its caption (second).
        assertTrue(a.tourSteps[0].second in texts(decor))
        click(decor, "Suivant")
        idle()
        assertTrue(a.tourSteps[1].second in texts(decor))   // the coding card
        click(decor, "Suivant")
        idle()
        // the word list's card is hidden out of word mode: the tour goes on to the next shown card
        assertFalse(a.tourSteps[2].first.isShown)
        // drop(2).first { isShown } picks the earliest visible card from the third step on, which
        // is where the tour must land.
        assertTrue(a.tourSteps.drop(2).first { it.first.isShown }.second in texts(decor))
        click(decor, "Passer")
        idle()
        assertEquals(before, decor.childCount)
    }

    @Test fun aboutOpensTheWelcomeScreenInAboutMode() {
        val a = open()
        // A fresh install shows all 10 of its 10 trial turns.
        assertTrue(texts(a.window.decorView).any { it.contains("Essai : 10 / 10 tours restants") })
        click(a.window.decorView, "Accueil et présentation")
        val i: Intent = shadowOf(a).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, i.component!!.className)
        assertTrue(i.getBooleanExtra(WelcomeActivity.EXTRA_ABOUT, false))
        // in about mode, the button never sends to activation, even with the trial used up
        repeat(10) { Licence.useTrial(a) }
        val w = Robolectric.buildActivity(WelcomeActivity::class.java, i).setup().get()
        click(w.window.decorView, "Continuer")
        assertNull(shadowOf(w).nextStartedActivity)
        // « Continuer » only finishes the about screen and starts nothing.
        assertTrue(w.isFinishing)
        click(a.window.decorView, "Activation")
        assertEquals(ActivationActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Opening activation from the settings leaves the settings screen running.
        assertFalse(a.isFinishing)
    }
}
