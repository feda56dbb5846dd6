/*
 * Shows the gesture decoder working live and logs what it decodes. Accelerometer samples go
 * through onSensorChanged into dec.feed, then handle turns each returned event into a vibration
 * and a log line, and refresh redraws the state. The gyroscope only updates the cached gyro
 * magnitude, which is passed along with each accelerometer sample. The demo posts a simulated
 * trace onto the main handler. While it runs, simulating blocks live accelerometer input, and the
 * decoder is reset before and after the trace.
 */
package fr.braretia.iris

import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.sqrt

/**
 * Entraînement des gestes : lecture live du décodeur (état, inclinaison,
 * direction, gestes décodés) et démonstration sur une trace simulée.
 */
class TrainActivity : Activity(), SensorEventListener {

    /**
     * Main-thread handler that demo schedules simulated samples on; onDestroy clears it.
     */
    private val ui = Handler(Looper.getMainLooper())
    private lateinit var dec: GestureDecoder
    /**
     * Latest gyroscope magnitude; stays NaN until the first gyroscope event, so earlier
     * accelerometer samples are fed NaN.
     */
    private var gyro = Float.NaN
    /**
     * True from the start of demo until its final callback; live accelerometer samples are dropped
     * meanwhile.
     */
    private var simulating = false

    private lateinit var stateView: TextView
    private lateinit var tiltView: TextView
    private lateinit var logView: TextView
    /**
     * Log lines, newest first, capped at 40 entries in handle.
     */
    private val log = ArrayList<String>()

    private var t0 = 0L
    /**
     * Uptime of the last refresh from handle, used to throttle redraws to about every 100 ms.
     */
    private var lastUi = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        fun px(v: Int) = Ui.px(this, v)

        val prefs = Prefs(this)
        dec = GestureDecoder(prefs.gestureConfig)
        // Entries of order are 1-based suit indices (they are used as order[i] - 1), and an
        // invalid saved order falls back to Card.FRENCH.
        val order = prefs.suitOrder.takeIf { Card.validOrder(it) } ?: Card.FRENCH

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(14), px(18), px(14), px(20))
        }

        // Panneau live.
        val liveCard = Ui.card(this)
        liveCard.addView(Ui.title(this, "S'entraîner",
            "M3,6h2v14h12v2H5c-1.1,0 -2,-0.9 -2,-2V6zM9,2h10c1.1,0 2,0.9 2,2v12c0,1.1 -0.9,2 -2,2H9c-1.1,0 -2,-0.9 -2,-2V4c0,-1.1 0.9,-2 2,-2z"))
        liveCard.addView(Ui.hint(this, "3 tapes au dos · inclinaison tenue : " +
            "← ${Card.SYMBOLS[order[0] - 1]}\uFE0E   ↑ avant ${Card.SYMBOLS[order[1] - 1]}\uFE0E   " +
            "→ ${Card.SYMBOLS[order[2] - 1]}\uFE0E   ↓ vers soi ${Card.SYMBOLS[order[3] - 1]}\uFE0E · " +
            "tapes = valeur (inclinaison = 5) · immobile 2 s = validé · secousse = annuler"))
        stateView = TextView(this).apply {
            textSize = 22f
            setTextColor(Ui.TEXT)
            setPadding(0, px(10), 0, px(4))
        }
        tiltView = TextView(this).apply { textSize = 16f; setTextColor(Ui.SUB) }
        liveCard.addView(stateView); liveCard.addView(tiltView)
        if (!ArmService.hasSensors(this)) {
            liveCard.addView(Ui.hint(this, "Aucun capteur de mouvement sur cet appareil."))
        }
        liveCard.addView(Ui.secondary(this, "Démo : trace simulée (dame de cœur)") {
            demo()
        }, Ui.buttonParams(this))
        root.addView(liveCard)

        // Journal.
        val logCard = Ui.card(this)
        logCard.addView(Ui.title(this, "Détections",
            "M12,2C6.48,2 2,6.48 2,12s4.48,10 10,10 10,-4.48 10,-10S17.52,2 12,2zM13,17h-2v-6h2v6zM13,9h-2L11,7h2v2z"))
        logView = TextView(this).apply { textSize = 14f; setTextColor(Ui.TEXT) }
        logCard.addView(logView)
        root.addView(logCard)

        root.addView(Ui.primary(this, "Retour") { finish() }, Ui.buttonParams(this))
        setContentView(ScrollView(this).apply { setBackgroundColor(Ui.BG); addView(root) })
        // Log timestamps are measured from here.
        t0 = SystemClock.elapsedRealtime()
        refresh()
    }

    override fun onResume() {
        super.onResume()
        val sm = getSystemService(SensorManager::class.java) ?: return
        sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            // Sampling periods are in microseconds: 10 000 µs gives about 100 Hz for the
            // accelerometer, and 20 000 µs gives about 50 Hz for the gyroscope.
            sm.registerListener(this, it, 10_000)
        }
        sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.let {
            sm.registerListener(this, it, 20_000)
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregisters both sensors at once, pairing with the registrations in onResume.
        getSystemService(SensorManager::class.java)?.unregisterListener(this)
    }

    override fun onSensorChanged(e: SensorEvent) {
        if (e.sensor.type == Sensor.TYPE_GYROSCOPE) {
            gyro = sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] +
                e.values[2] * e.values[2])
            return
        }
        if (simulating) return
        // Sensor timestamps are nanoseconds, so dividing by 1 000 000 gives the milliseconds the
        // decoder takes.
        handle(dec.feed(e.timestamp / 1_000_000L, e.values[0], e.values[1], e.values[2], gyro))
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun handle(evs: List<GestureDecoder.Ev>) {
        // Preferences are read again for each batch, so changes made elsewhere take effect without
        // restarting.
        val prefs = Prefs(this)
        val order = prefs.suitOrder.takeIf { Card.validOrder(it) } ?: Card.FRENCH
        for (ev in evs) {
            val label = when (ev) {
                is GestureDecoder.Ev.Started -> { Photos.buzz(this, 60); "DÉPART" }
                is GestureDecoder.Ev.Suit -> {
                    Photos.buzz(this, 60)
                    "couleur : ${dirName(ev.digit)} = ${Card.SUITS[order[ev.digit - 1] - 1].lowercase()}"
                }
                is GestureDecoder.Ev.RawTap -> "tape"
                is GestureDecoder.Ev.Tap -> {
                    if (prefs.gestureTapBuzz) Photos.buzz(this, 12); "valeur : ${ev.count}"
                }
                is GestureDecoder.Ev.Five -> {
                    Photos.buzz(this, 35); "inclinaison = +5 → ${ev.count}"
                }
                is GestureDecoder.Ev.Done -> {
                    Photos.buzz(this, 60, 60)
                    if (prefs.wordMode) "MOT n°${ev.value} : ${Card.wordCard(ev.value, prefs.words)?.word ?: "(vide)"}"
                    else "CARTE : ${Ring.text(Card(order[ev.digit - 1], ev.value), true)}"
                }
                is GestureDecoder.Ev.Forced -> {
                    Photos.buzz(this, 60, 60)
                    "FORÇAGE : ${Ring.text(prefs.forced, true)}"
                }
                is GestureDecoder.Ev.Error -> { Photos.buzz(this, 600); "erreur : valeur ${ev.value} hors 1..13" }
                is GestureDecoder.Ev.Cancelled -> { Photos.buzz(this, 600); "annulé (${ev.why})" }
            }
            // Integer division by 100 truncates to tenths before the float divide, so 12 345 ms
            // becomes 123 and then 12.3 s.
            val sec = (SystemClock.elapsedRealtime() - t0) / 100 / 10f
            log.add(0, "%.1f s  %s".format(sec, label))
            // Drops the oldest line once a 41st has been inserted at the front.
            if (log.size > 40) log.removeAt(log.size - 1)
        }
        // Live state, limité dans le temps.
        val now = SystemClock.uptimeMillis()
        // Redraws right away when events arrived; otherwise at most once every 100 ms, so 100 Hz
        // sensor input does not redraw on every sample.
        if (evs.isNotEmpty() || now - lastUi > 100) { lastUi = now; refresh() }
    }

    private fun dirName(d: Int) = when (d) {
        // Only 1..3 are matched explicitly; 4 and any other value, including 0, read as
        // toward-you.
        1 -> "gauche"; 2 -> "avant"; 3 -> "droite"; else -> "vers soi"
    }

    private fun refresh() {
        stateView.text = when (dec.state) {
            GestureDecoder.State.IDLE -> "En attente des 3 tapes"
            GestureDecoder.State.START -> "Départ…"
            GestureDecoder.State.SUIT -> "Couleur : inclinez et tenez"
            GestureDecoder.State.VALUE -> "Valeur : ${dec.count}"
        }
        // Tilt is only shown while a suit or value is being read, and the direction suffix is left
        // out when dirNow is 0.
        tiltView.text = if (dec.state == GestureDecoder.State.SUIT ||
            dec.state == GestureDecoder.State.VALUE) {
            "Inclinaison : %.0f°%s".format(dec.tiltNow,
                if (dec.dirNow != 0) " (${dirName(dec.dirNow)})" else "")
        } else ""
        logView.text = log.joinToString("\n")
    }

    private fun demo() {
        // Ignores a second tap on the button while a replay is still scheduled.
        if (simulating) return
        val prefs = Prefs(this)
        val order = prefs.suitOrder.takeIf { Card.validOrder(it) } ?: Card.FRENCH
        val sim = if (prefs.wordMode) GestureSim(12).word(7)
            else GestureSim(12).card(Card.suitDigit(2, order), 12, true)
        dec.reset(); simulating = true
        // Two clocks share the same 300 ms lead. Posting uses uptime because postAtTime does, and
        // feed timestamps use elapsed realtime. Each sample keeps its offset m.t in both.
        val base = SystemClock.uptimeMillis() + 300
        val baseReal = SystemClock.elapsedRealtime() + 300
        for (m in sim.out) {
            ui.postAtTime({ handle(
                dec.feed(baseReal + m.t, m.ax, m.ay, m.az, m.gyro)) }, base + m.t)
        }
        // Runs 50 ms after the last sample, or at base + 50 when the trace is empty; it re-enables
        // live input and clears any partial decoder state.
        ui.postAtTime({ simulating = false; dec.reset() }, base + (sim.out.lastOrNull()?.t ?: 0L) + 50)
    }

    /**
     * Drops pending simulated samples so none run after the activity is gone.
     */
    override fun onDestroy() { ui.removeCallbacksAndMessages(null); super.onDestroy() }
}
