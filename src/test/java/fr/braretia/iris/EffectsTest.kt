/*
 * Drives AdminActivity's effect settings, with native graphics so that bitmaps are really drawn
 * and can be compared pixel for pixel. Widgets are found by their text each time they are needed:
 * postit and hands are getters, so they pick up views the screen rebuilds. A preview is checked by
 * drawing the expected bitmap with EffectPreview or PostIt from the same prefs and comparing it
 * with sameAs. shows has to poll, because the preview is drawn on another thread. The post-it
 * model tests also call PostItModels directly and edit its JSON index on disk.
 */
package fr.braretia.iris

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import fr.braretia.iris.ScreensTest.Companion.find
import fr.braretia.iris.ScreensTest.Companion.texts
import java.io.File
import java.time.Duration

/** Réglages des effets : tuiles et aperçu, écritures du post-it, modèles, effets retardés. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EffectsTest {
    private val a = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
    private val root get() = a.window.decorView
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The texts have to be exactly that one string, so a parent that holds the label among other
     * texts is never the one clicked.
     */
    private fun tap(v: View, text: String) = find(v) { it.hasOnClickListeners() && texts(it) == listOf(text) }!!.performClick()
    private fun after(v: View, label: String): View {
        val l = find(v) { it is TextView && it.text == label }!!
        val p = l.parent as ViewGroup
        return p.getChildAt(p.indexOfChild(l) + 1)
    }
    /**
     * The main looper is idled after the selection, so the spinner's listener has stored the pref
     * before the asserts.
     */
    private fun select(v: View, label: String, i: Int) { (after(v, label) as Spinner).setSelection(i); idle() }
    /** The post-it panel, which holds the model list. */
    private val postit get() = find(root) { it is TextView && it.text == "Modèle de post-it" }!!.parent as ViewGroup
    /**
     * The hand previews are the children of the row that follows the "Écriture" label in the
     * post-it panel.
     */
    private val hands get() = after(postit, "Écriture") as LinearLayout
    /**
     * The result is null if the ImageView's drawable is not a BitmapDrawable.
     */
    private fun hand(i: Int) = ((hands.getChildAt(i) as ViewGroup).getChildAt(0) as ImageView).bitmap()
    private fun ImageView.bitmap() = (drawable as? BitmapDrawable)?.bitmap

    /** Lets the delayed preview run, then waits for its drawing thread to show [want]. */
    private fun shows(v: ImageView, want: Bitmap): Boolean {
        // First the main clock moves 200 ms so the delayed preview starts, then for up to 30 s of
        // real time the looper is idled every 20 ms, so an image posted back from the drawing
        // thread gets shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (v.bitmap()?.sameAs(want) == true) return true
            Thread.sleep(20)
        }
        // A false here makes the caller's assertTrue fail after the 30 s timeout.
        return false
    }

    @Test fun glassesThenPostItTilesSwitchTheEffectItsSettingsAndThePreview() {
        val glasses = find(root) { it.hasOnClickListeners() && texts(it) == listOf("Lunettes") }!!
        // The tiles sit in one row, and the large preview is the next child of that row's parent.
        val card = glasses.parent.parent as ViewGroup
        val big = card.getChildAt(card.indexOfChild(glasses.parent as View) + 1) as ImageView
        val where = find(root) { it is TextView && it.text == "Où la carte apparaît" }!!.parent as View
        // The placement row is hidden until an effect that uses it is chosen.
        assertEquals(View.GONE, where.visibility)
        glasses.performClick()
        assertEquals(Prefs.FX_GLASSES, a.prefs.effect)
        assertEquals(View.GONE, postit.visibility)
        assertEquals(View.VISIBLE, where.visibility)
        // The expected image is drawn from the same effect, demo card and prefs, at px(320) by
        // px(160).
        assertTrue(shows(big, EffectPreview.draw(Prefs.FX_GLASSES, a.demoCard(), a.prefs, a.px(320), a.px(160))))
        tap(root, "Post-it")
        assertEquals(Prefs.FX_POSTIT, a.prefs.effect)
        assertEquals(View.VISIBLE, postit.visibility)
        assertTrue(shows(big, EffectPreview.draw(Prefs.FX_POSTIT, a.demoCard(), a.prefs, a.px(320), a.px(160))))
        // the glasses text follows its setting: both lenses now show the whole card
        tap(root, "Lunettes")
        // The third entry stores glassesContent 2, and the preview has to follow this setting as
        // well.
        select(root, "Sur les verres", 2)
        assertEquals(2, a.prefs.glassesContent)
        assertTrue(shows(big, EffectPreview.draw(Prefs.FX_GLASSES, a.demoCard(), a.prefs, a.px(320), a.px(160))))
        tap(root, "Pupilles")
        // Choosing Pupilles clears delayedEffect and hides the placement row again.
        assertFalse(a.prefs.delayedEffect)
        assertEquals(View.GONE, where.visibility)
    }

    @Test fun pickingAHandOrAnInkRedrawsTheHandPreviews() {
        tap(root, "Post-it")
        val text = PostIt.textFor(a.demoCard(), a.prefs)
        val first = hands.getChildAt(0)
        val before = hand(0)!!
        tap(hands, Fonts.HANDS[3].name)
        assertEquals(3, a.prefs.postitHand)
        // Choosing a hand rebuilds the preview row rather than updating its views in place.
        assertNotSame(first, hands.getChildAt(0))
        select(postit, "Encre", 2)
        assertEquals(2, a.prefs.postitInk)
        assertFalse(hand(0)!!.sameAs(before))
        // After the ink change, the first preview equals a fresh handPreview of the same text at
        // the same size.
        assertTrue(hand(0)!!.sameAs(PostIt.handPreview(0, text, a.prefs, before.width, before.height)))
    }

    @Test fun modelsAreChosenRenamedAndDeletedAndAColourLeavesTheModel() {
        // A plain cyan 64×64 model, so its colour is easy to spot in a preview; save returns the
        // new model's id.
        val id = PostItModels.save("Bloc bleu", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.CYAN) })
        // The screen is refreshed so its model list includes the model saved from outside.
        a.refreshAll()
        tap(root, "Post-it")
        tap(postit, "Bloc bleu")
        assertEquals(id, a.prefs.postitModel)
        // the hand previews now write on the model
        assertEquals(Color.CYAN, hand(0)!!.getPixel(1, 1))
        // A long click opens a dialog: its positive button renames the model and its neutral
        // button deletes it.
        find(postit) { texts(it) == listOf("Bloc bleu") && it.isLongClickable }!!.performLongClick()
        var d = ShadowDialog.getLatestDialog() as AlertDialog
        (find(d.window!!.decorView) { it is EditText } as EditText).setText("Mon bloc")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue("Mon bloc" in texts(postit))
        // Picking a colour clears postitModel to "", so the model is no longer in use.
        select(postit, "Couleur", 1)
        assertEquals(1, a.prefs.postitColor)
        assertEquals("", a.prefs.postitModel)
        find(postit) { texts(it) == listOf("Mon bloc") && it.isLongClickable }!!.performLongClick()
        d = ShadowDialog.getLatestDialog() as AlertDialog
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        // Deleting removes the model both from PostItModels' list and from the panel.
        assertFalse(PostItModels.list().any { it.id == id })
        assertFalse("Mon bloc" in texts(postit))
    }

    @Test fun aMalformedEntryInTheModelIndexCostsNoOtherModel() {
        val yellow = PostItModels.save("Bloc jaune", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888))
        // The index lives under the filesDir of the Context held in PostItModels' private static
        // field, which is read by reflection.
        val ctx = PostItModels::class.java.getDeclaredField("app").apply { isAccessible = true }.get(null) as Context
        val index = File(ctx.filesDir, "postits/modeles.json")
        // An entry with no id is added just before the closing bracket of the JSON array.
        index.writeText(index.readText().removeSuffix("]") + """,{"name":"sans id"}]""")
        Thread.sleep(5)
        val pink = PostItModels.save("Bloc rose", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888))
        // Both valid models still come out, in the order they were saved, after the bad entry.
        assertEquals(listOf(yellow, pink), PostItModels.list().map { it.id }.takeLast(2))
    }

    @Test fun automaticPlacementLeavesASmallPhotoWhole() {
        // The copy with isMutable false gives an immutable 120×90 bitmap, and postitWhere 0 is the
        // automatic placement.
        val small = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false)
        a.prefs.postitWhere = 0
        PostIt.make(small, "7♥", a.prefs, emptyList())
        // make has left the caller's bitmap usable.
        assertFalse(small.isRecycled)
    }

    @Test fun delayedEffectsStoreWhereTheWarningAndTheVanishDelay() {
        tap(root, "Post-it")
        select(root, "Où la carte apparaît", 1)
        assertEquals(Prefs.GLASSES_VIEWER, a.prefs.glassesWhere)      // the second choice stores 0
        (find(root) { it is Switch && it.text == "Bip" } as Switch).isChecked = true
        assertTrue(a.prefs.warnBeep)
        // This opens the advanced section, where the vanish settings live.
        tap(postit, "Réglages avancés du post-it  ▾")
        val delay = find(postit) { it is TextView && it.text == "Disparaît après" }!!.parent as View
        // The delay row stays hidden until "Ensuite" is set to vanish.
        assertEquals(View.GONE, delay.visibility)
        select(postit, "Ensuite", 1)
        assertTrue(a.prefs.postitVanish)
        assertEquals(View.VISIBLE, delay.visibility)
        // The index of 300 in VANISH_DELAYS is selected, so 300 seconds is stored.
        select(postit, "Disparaît après", Prefs.VANISH_DELAYS.indexOf(300))
        assertEquals(300, a.prefs.postitVanishSec)
    }
}
