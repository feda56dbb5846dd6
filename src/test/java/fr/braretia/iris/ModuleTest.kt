/*
 * Drives the module settings in AdminActivity against ModuleStandIn, which listens on 127.0.0.1.
 * Before each test, Robolectric's networks are cleared. HTTP for Module.DEFAULT_HOST is proxied to
 * ModuleStandIn's port, and every DatagramSocket creation throws, so broadcast search cannot leave
 * the machine. After each test, the module is closed and the original proxy selector comes back.
 * Tests set switches, spinners and fields found by their visible labels, then read module.last()
 * or module.paths to see what arrived. They poll the main looper because sending runs on another
 * thread.
 */
package fr.braretia.iris

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import fr.braretia.iris.ScreensTest.Companion.find
import fr.braretia.iris.ScreensTest.Companion.texts
import java.io.IOException
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.SocketException
import java.net.URI

/**
 * Le module caché, réglé et essayé depuis les réglages, face au stand-in du connecteur (127.0.0.1).
 * Le réseau de la machine tient lieu de celui du téléphone : l'adresse fixe du point d'accès du
 * module (192.168.4.1) est menée au stand-in par le proxy de la JVM, et la JVM n'ouvre aucun
 * socket UDP, si bien que la recherche par diffusion ne part jamais sur le réseau.
 */
@RunWith(RobolectricTestRunner::class)
class ModuleTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own ModuleStandIn.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val module = ModuleStandIn()
    /**
     * Saved before network() replaces the selector, so restore() can put it back.
     */
    private val proxies = ProxySelector.getDefault()

    @Before fun network() {
        // aucun réseau Wi-Fi lié (Robolectric en déclare un, que la JVM ne sait pas ouvrir)
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).clearAllNetworks()
        ProxySelector.setDefault(object : ProxySelector() {
            // Only requests to the module's fixed access-point host go through the proxy; every
            // other host, such as module.host(), connects directly.
            override fun select(uri: URI): List<Proxy> = if (uri.host == Module.DEFAULT_HOST)
                listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", module.port()))) else listOf(Proxy.NO_PROXY)
            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
        })
        // The datagram factory can be set only once per JVM, so a second attempt throws and is
        // ignored.
        try { DatagramSocket.setDatagramSocketImplFactory { throw SocketException("pas d'UDP dans les tests") } }
        catch (_: SocketException) {}   // déjà posée par un test précédent de cette JVM
    }

    @After fun restore() {
        module.close()
        ProxySelector.setDefault(proxies)
    }

    /**
     * Runs every task pending on the main looper, including UI updates posted by the sending
     * thread.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /** Les réglages, avec la Dame de Cœur pour carte forcée (celle des exemples et des essais). */
    private fun open(): AdminActivity {
        // The forced card is written before the activity is built, so the screen reads it when it
        // is created.
        Prefs(app).apply { forcedSuit = 2; forcedValue = 12 }
        return Robolectric.buildActivity(AdminActivity::class.java).setup().get().also { idle() }
    }
    private fun root(a: AdminActivity) = a.window.decorView
    private fun click(a: AdminActivity, text: String) =
        find(root(a)) { it.hasOnClickListeners() && texts(it) == listOf(text) }!!.performClick()
    private fun switch(a: AdminActivity, text: String) = find(root(a)) { it is Switch && it.text == text } as Switch
    private fun check(a: AdminActivity, text: String) = find(root(a)) { it is CheckBox && it !is Switch && it.text == text } as CheckBox
    private fun spinner(a: AdminActivity, first: String) =
        find(root(a)) { it is Spinner && it.adapter.getItem(0) == first } as Spinner
    /** La ligne d'état, une fois que [done] est vrai de son texte (l'envoi tourne sur un autre fil). */
    private fun status(a: AdminActivity, done: (String) -> Boolean): TextView {
        // 15 s deadline: each loop drains the main looper, looks for a visible TextView whose text
        // satisfies done, and retries every 20 ms; the assert fails once the deadline has passed.
        val end = System.currentTimeMillis() + 15000
        while (true) {
            idle()
            val st = find(root(a)) { it is TextView && it.isShown && done(it.text.toString()) }
            if (st != null) return st as TextView
            assertTrue("état attendu", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }
    private fun wifiOn(a: AdminActivity) {
        switch(a, "Envoyer la carte au module").isChecked = true
        // Picks LINK_WIFI in the link spinner, whose first entry is "Bluetooth".
        spinner(a, "Bluetooth").setSelection(Module.LINK_WIFI)
        idle()
    }

    @Test fun sendDeliversTheDemoCardsCommandAndStopSendsX() {
        val a = open()
        wifiOn(a)
        assertTrue(a.prefs.moduleEnabled)
        assertEquals(Module.LINK_WIFI, a.prefs.moduleLink)
        // l'adresse se change en la touchant
        click(a, Module.DEFAULT_HOST)
        val dlg = ShadowAlertDialog.getLatestAlertDialog()
        (find(dlg.window!!.decorView) { it is EditText } as EditText).setText(module.host())
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(module.host() in texts(root(a)))

        click(a, "Envoyer un essai")
        // The status line carries the demo card's words, and the last command received equals
        // Module.commandFor for that card.
        assertEquals("Envoyé : " + a.demoCard().words, status(a) { it.startsWith("Envoyé :") }.text)
        assertEquals(Module.commandFor(a.prefs, a.demoCard()), module.last())
        click(a, "Arrêter")
        status(a) { it == "Connecteur arrêté." }
        // "Arrêter" sends the one-letter command "X".
        assertEquals("X", module.last())
    }

    @Test fun anAcceptedCodeOnTheKeypadSendsItsCardWhenTheModuleIsOn() {
        // Skips the welcome and permission screens and sets in-app mode with the module on Wi-Fi
        // at ModuleStandIn's address.
        Prefs(app).apply {
            welcomeSeen = true; permsIntroSeen = true; mode = Prefs.MODE_IN_APP
            moduleEnabled = true; moduleLink = Module.LINK_WIFI; moduleHost = module.host()
        }
        val pin = Robolectric.buildActivity(PinActivity::class.java).setup().get()
        for (k in "2120") find(pin.window.decorView) { it is android.widget.Button && it.text == k.toString() }!!.performClick()
        // 160 ms of looper time lets the fourth dot paint and the code go in, as in PinTest.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(160))
        val queen = Card(2, 12)
        // Waits up to 5 s (50 × 100 ms) for the sending thread to reach the module.
        for (i in 0 until 50) { if (module.last() != null) break; Thread.sleep(100) }
        // The code "2120" must deliver the command for Card(2, 12).
        assertEquals(Module.commandFor(Prefs(app), queen), module.last())
    }

    @Test fun withTheModuleDownAndNoOtherHostTheStatusShowsTheError() {
        val a = open()
        wifiOn(a)
        a.prefs.moduleHost = module.host()
        // With the module closed, its own address, the proxied access point and UDP search all
        // fail.
        module.close()            // ni à son adresse, ni au point d'accès, et pas d'UDP
        click(a, "Envoyer un essai")
        val st = status(a) { it.startsWith("Pas de réponse du connecteur : ") }
        // The message carries the exception's class name.
        assertTrue(st.text.contains("ConnectException"))
        assertEquals(0xFFEB5757.toInt(), st.currentTextColor)
        // A failed send leaves the saved host unchanged.
        assertEquals(module.host(), a.prefs.moduleHost)
    }

    @Test fun searchFindsTheModuleAtItsAccessPointAndASendToAFailingHostFallsBackToIt() {
        val a = open()
        wifiOn(a)
        click(a, "Rechercher le connecteur")
        status(a) { it == "Connecteur trouvé." }
        // The search made exactly one request, to /ping, at the access-point address, and saved
        // that address.
        assertEquals(listOf("/ping"), module.paths)
        assertEquals(Module.DEFAULT_HOST, a.prefs.moduleHost)
        // l'hôte enregistré ne répond plus : l'envoi cherche le module et le retrouve
        a.prefs.moduleHost = "127.0.0.1:1"
        click(a, "Envoyer un essai")
        status(a) { it.startsWith("Envoyé :") }
        assertEquals(Module.DEFAULT_HOST, a.prefs.moduleHost)
        assertEquals(Module.commandFor(a.prefs, a.demoCard()), module.last())
    }

    @Test fun signalSettingsChangeTheExampleAndSuitFirstOnlyShowsWhenBothAreSent() {
        val a = open()
        switch(a, "Envoyer la carte au module").isChecked = true
        val example = find(root(a)) { it is TextView && it.text.startsWith("Exemple, Dame de Cœur :") } as TextView
        // The preview for the Queen of Hearts shows the value 12 as twelve short pulses.
        assertTrue(example.text.toString(), example.text.contains("12 = ● ● ● ● ● ● ● ● ● ● ● ●"))
        val before = example.text.toString()
        // Opens the durations section before its slider is changed.
        click(a, "Durées et répétitions  ▾")
        (find(root(a)) { it is SeekBar && it.max == 450 } as SeekBar).progress = 250    // courte : 300 ms
        assertEquals(300, a.prefs.moduleShortMs)
        assertNotEquals(before, example.text.toString())
        val total = ModuleSignal.duration(ModuleSignal.sequence(a.demoCard(), a.prefs.suitOrder, a.prefs.moduleSettings))
        // The example ends with the total signal length in seconds to two decimals, e.g. 4350 ms
        // gives "4.35 s" in the same format string.
        assertTrue(example.text.endsWith("%.2f s".format(total / 1000.0)))
        spinner(a, "Impulsions courtes seulement").setSelection(ModuleSignal.CODE_FIVES)
        idle()
        // In CODE_FIVES, 12 is sent as two long pulses and two short ones.
        assertTrue(example.text.contains("12 = ▬ ▬ ● ●"))

        val suitFirst = switch(a, "Couleur d'abord")
        spinner(a, "Valeur et couleur").setSelection(ModuleSignal.SEND_VALUE)
        idle()
        // Sending only the value hides "Couleur d'abord" and removes the "puis" join from the
        // example.
        assertFalse(suitFirst.isShown)
        assertFalse(example.text.contains("puis"))
    }

    @Test fun outputsAndNetworkNamesShapeTheCommand() {
        val a = open()
        switch(a, "Envoyer la carte au module").isChecked = true
        check(a, "Vibreur").isChecked = false
        check(a, "Écran").isChecked = true
        // Unticking the vibrator and ticking the screen leaves the LED and screen bits in the
        // outputs mask.
        assertEquals(ModuleSignal.OUT_LED or ModuleSignal.OUT_SCREEN, a.prefs.moduleOutputs)
        (find(root(a)) { it is EditText && it.text.startsWith("{CARTE}") } as EditText).setText("Pour vous : {COURT}\n{VALEUR}")
        // Each line shows in the preview with its Wi-Fi mark: {COURT} becomes D♥ and {VALEUR}
        // becomes Dame.
        assertTrue("  📶  Pour vous : D♥\n  📶  Dame" in texts(root(a)))
        val cmd = Module.commandFor(a.prefs, a.demoCard())
        // The command holds a "P 10 " entry and one "N" line per network name, in order.
        assertTrue(cmd, cmd.contains("P 10 ") && cmd.contains("N Pour vous : D♥\nN Dame\n"))
        // two names alike at the 32-byte limit: the second is told apart by a space, within 32 bytes
        val full = "Wi-Fi du salon, 5e étage, porte"
        (find(root(a)) { it is EditText && it.text.startsWith("Pour vous") } as EditText).setText("$full\n$full")
        // The duplicate loses its last character and gains a space, so it stays 32 bytes and
        // differs from the first.
        assertTrue(Module.commandFor(a.prefs, a.demoCard()).endsWith("N $full\nN ${full.dropLast(1)} \n"))
        switch(a, "Montrer la carte en noms de réseaux Wi-Fi").isChecked = false
        // With the names switch off, no "N " line is left in the command.
        assertFalse(Module.commandFor(a.prefs, a.demoCard()).contains("N "))
    }

    @Test fun bluetoothPermissionsAreAskedOnlyWhenTheModuleIsOnInBluetooth() {
        val a = open()
        // With the module off, nothing is requested when the screen opens.
        assertNull(shadowOf(a).lastRequestedPermission)            // module off: nothing at opening
        switch(a, "Envoyer la carte au module").isChecked = true
        val req = shadowOf(a).lastRequestedPermission
        // Turning the module on (Bluetooth by default) asks with request code 90 and includes
        // BLUETOOTH_CONNECT.
        assertEquals(90, req.requestCode)
        assertTrue(Manifest.permission.BLUETOOTH_CONNECT in req.requestedPermissions)
        spinner(a, "Bluetooth").setSelection(Module.LINK_WIFI)
        idle()
        // assertSame: the last request is still the same object, so switching to Wi-Fi asked for
        // nothing new.
        assertSame(req, shadowOf(a).lastRequestedPermission)     // Wi-Fi : rien de plus
        shadowOf(app).grantPermissions(*ModuleBle.permissions())
        spinner(a, "Bluetooth").setSelection(Module.LINK_BLE)
        idle()
        // Once ModuleBle.permissions() are granted, choosing Bluetooth asks for nothing new
        // either.
        assertSame(req, shadowOf(a).lastRequestedPermission)     // déjà accordées : rien de plus
    }
}
