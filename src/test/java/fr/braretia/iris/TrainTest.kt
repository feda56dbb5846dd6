/*
 * Starts TrainActivity, taps its demo button and advances the main looper clock by 30 seconds so
 * the whole simulated trace runs. It then reads every line the screen shows and looks for the
 * decoded card, or the decoded word once word mode is set in the preferences beforehand.
 */
package fr.braretia.iris

import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import fr.braretia.iris.ScreensTest.Companion.find
import fr.braretia.iris.ScreensTest.Companion.texts

/** L'écran d'entraînement aux gestes (ancienne version), lancé directement. */
@RunWith(RobolectricTestRunner::class)
class TrainTest {
    private fun demo(): List<String> {
        val a = Robolectric.buildActivity(TrainActivity::class.java).setup().get()
        find(a.window.decorView) { it.hasOnClickListeners() && texts(it) == listOf("Démo : trace simulée (dame de cœur)") }!!
            .performClick()
        // Advancing the clock runs every delayed step of the demo within 30 simulated seconds,
        // with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // The log view holds several lines in one text, so the texts are split to match lines one
        // by one.
        return texts(a.window.decorView).flatMap { it.lines() }
    }

    @Test fun theDemoTraceDecodesIntoTheQueenOfHearts() {
        val log = demo()
        assertTrue(log.joinToString("\n"), log.any { it.endsWith("CARTE : Dame de Cœur") })
    }

    @Test fun inWordModeTheDemoTraceGivesTheWord() {
        // Set before the activity is built, so the demo reads word mode when it starts.
        Prefs(RuntimeEnvironment.getApplication()).wordMode = true
        val log = demo()
        assertTrue(log.joinToString("\n"), log.any { it.endsWith("MOT n°7 : Orange") })
    }
}
