/*
 * Launches PinActivity as the launcher would and types codes on its keypad buttons. Each test
 * checks what happens next: which activity or service starts, whether the keypad finishes, and how
 * many trial tricks remain. The @Before step marks the welcome and permission screens as seen,
 * adds an external directory, and maps this process's uid to the app package, so the keypad opens
 * directly. type() taps each digit and then advances the main looper 160 ms, so the code is
 * submitted before the checks.
 */
package fr.braretia.iris

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.os.Vibrator
import android.view.HapticFeedbackConstants
import android.widget.Button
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
import org.robolectric.shadows.ShadowEnvironment
import java.time.Duration
import fr.braretia.iris.ScreensTest.Companion.find
import fr.braretia.iris.ScreensTest.Companion.texts

/** Le clavier, lancé comme Android lance l'appli : réglages, refus, et les trois fins d'une carte acceptée. */
@RunWith(RobolectricTestRunner::class)
class PinTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a new Prefs and reads the stored values again.
     */
    private val prefs get() = Prefs(app)

    @Before fun seenAndAllowed() {
        prefs.welcomeSeen = true
        prefs.permsIntroSeen = true
        ShadowEnvironment.addExternalDir("sdcard")
        // Makes package lookups for this process's uid return the app's own package name.
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
    }

    private fun launch() = Robolectric.buildActivity(PinActivity::class.java).setup()

    private fun type(a: PinActivity, code: String) {
        // Finds the button whose text is exactly the digit; !! fails the test if none exists.
        for (k in code) find(a.window.decorView) { it is Button && it.text == k.toString() }!!.performClick()
        // the fourth dot is painted, then the code goes in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(160))
    }

    private fun vibrated() = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).isVibrating

    @Test fun code0000OpensTheSettingsAndTheFirstUseHintGoesAway() {
        val c = launch()
        val hint = "Première utilisation :\ntapez 0000 pour régler l'appli"
        // True only while a visible view's whole text is exactly the hint.
        fun hintShown() = find(c.get().window.decorView) { it.isShown && texts(it) == listOf(hint) } != null
        assertTrue(hintShown())
        type(c.get(), "0000")
        val i = shadowOf(c.get()).nextStartedActivity
        assertEquals(AdminActivity::class.java.name, i.component!!.className)
        // The settings screen is built from the intent it was sent, and then pause/resume makes
        // the keypad redraw itself on returning.
        Robolectric.buildActivity(AdminActivity::class.java, i).setup()
        c.pause().resume()
        assertFalse(hintShown())
        // The settings code spends no trick, so 10 remain.
        assertEquals(10, Licence.trialsLeft(app))          // the settings cost no trick
    }

    @Test fun aWrongCodeShakesAndStays() {
        val a = launch().get()
        type(a, "9999")
        // the dots shake with a long haptic tap
        assertTrue(find(a.window.decorView) {
            // Passes if any view's last haptic feedback was LONG_PRESS.
            shadowOf(it).lastHapticFeedbackPerformed() == HapticFeedbackConstants.LONG_PRESS } != null)
        // A full second of looper time lets the shake and any delayed step run; still nothing may
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(shadowOf(a).nextStartedActivity)
        assertFalse(a.isFinishing)
        assertEquals(10, Licence.trialsLeft(app))
    }

    @Test fun withoutAPhotoRevealAWordBuzzesAndGoesHome() {
        prefs.wordMode = true                              // words, and no photo effect with them
        val a = launch().get()
        // In word mode, "0300" must store "Soleil" as the last word, vibrate, go home and spend
        // one trick.
        type(a, "0300")
        assertTrue(vibrated())
        val home = shadowOf(a).nextStartedActivity
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(a.isFinishing)
        assertEquals("Soleil", prefs.lastWord)
        assertEquals(9, Licence.trialsLeft(app))
    }

    @Test fun mode0ArmsTheServiceAndGoesHome() {
        prefs.mode = Prefs.MODE_ARMED
        prefs.allFilesAsked = true
        // These grants, together with allFilesAsked, let the armed mode start its service without
        // stopping to ask.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS)
        val a = launch().get()
        type(a, "2120")
        val s = shadowOf(a).nextStartedService
        assertEquals(ArmService::class.java.name, s.component!!.className)
        // The service intent carries the card read back by CardIO.get, Card.FRENCH[1] with value
        // 12.
        assertEquals(Card(Card.FRENCH[1], 12), CardIO.get(s))
        assertTrue(shadowOf(a).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test fun aDigitTappedAfterTheFourthChangesNothing() {
        prefs.mode = Prefs.MODE_SYSTEM_CAMERA
        val a = launch().get()
        type(a, "21207")
        // The fifth digit "7" is ignored: exactly one activity starts and exactly one trick is
        // spent.
        assertEquals(CameraActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals(9, Licence.trialsLeft(app))
    }

    @Test fun modes1And2OpenTheCameraWithTheCard() {
        // Both camera modes start CameraActivity with the same card; a new keypad is launched for
        // each mode.
        for (mode in listOf(Prefs.MODE_SYSTEM_CAMERA, Prefs.MODE_IN_APP)) {
            prefs.mode = mode
            val a = launch().get()
            type(a, "2120")
            val i = shadowOf(a).nextStartedActivity
            assertEquals(CameraActivity::class.java.name, i.component!!.className)
            assertEquals(Card(Card.FRENCH[1], 12), CardIO.get(i))
            assertTrue(a.isFinishing)
        }
    }
}
