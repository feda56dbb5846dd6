package fr.braretia.iris

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.sqrt

/**
 * Décodeur pur du flux accéléromètre :
 *   feed(t, ax, ay, az, gyro) -> événements.
 *
 * Validation par capteurs :
 *  - Tap = montée rapide puis redescente rapide (≤70 ms),
 *    amplitude > config.tapThreshold.
 *  - Suspension des taps pendant une secousse (téléphone saisi/retiré/posé).
 *  - Immobilité pendant la validation (main posée), vérifiée via gyroscope
 *    quand il est fourni.
 */
class GestureDecoder(var config: Config = Config()) {

    data class Config(
        val tapThreshold: Float = TAP_MEDIUM,
        val holdMs: Long = 1000L,               // durée de maintien d'une inclinaison
        val tiltDeg: Float = 35f,
        val wordMode: Boolean = false,          // entrée directe en valeur, sans choix de couleur
        val maxValue: Int = 13,
    )

    sealed class Ev {
        object Started : Ev()                // les 3 tapes de départ sont reconnus
        data class Suit(val digit: Int) : Ev()
        data class Tap(val count: Int) : Ev()
        data class Five(val count: Int) : Ev()
        data class Done(val digit: Int, val value: Int) : Ev()   // validé, valeur finale
        data class Error(val value: Int) : Ev()
        data class Cancelled(val why: String) : Ev()
        data class RawTap(val t: Long) : Ev()           // un tap capteur brut (émis dans tous les états)
        object Forced : Ev()                   // sortie de secours (5 tapes rapides au repos)
    }

    var state = State.IDLE
        private set
    var tiltNow = 0f; private set            // inclinaison instantanée vs référence
    var dirNow = 0;   private set            // axe (1..4) ou 0
    var count = 0;    private set            // taps reconnus en phase valeur
    var suit = 0;     private set

    private var base: FloatArray? = null
    private var lastT = -1L
    private val slow = FloatArray(3)   // composante lente (baseline)
    private val grav = FloatArray(3)   // gravité (inclinaison)
    private val hist = ArrayDeque<Pair<Long, Float>>()
    private var rising = -1L             // début de la montée (crête cherchée)
    private var lastTap = -10000L        // dernier tap capteur gardé (pour l'anti-doublon)
    private val group = ArrayList<Long>() // groupe de taps rapides (départ)
    private var energy = 0f              // niveau d'activité lissé
    private var lastGesture = 0L         // dernier tap / début de maintien
    private var lastMotion = 0L          // dernier mouvement (capteur OU gyro)
    private var needNeutral = false      // retour au neutre attendu avant de compter
    private var pendDir = 0; private var pendAt = 0L
    private var quietUntil = 0L          // taps suspendus (secousse, sortie forcée…)
    private var stateAt = 0L

    /**
     * Filters, lastTap and quietUntil survive reset, so a quietUntil set right after a reset still
     * applies.
     */
    fun reset() { state = State.IDLE; group.clear(); base = null; count = 0; suit = 0; pendDir = 0; needNeutral = false; rising = -1L }

    fun feed(t: Long, ax: Float, ay: Float, az: Float, gyro: Float = Float.NaN): List<Ev> {
        val out = ArrayList<Ev>(1)
        // The first sample seeds both filters with the raw reading, so mag starts near 0 instead
        // of at full gravity, which would otherwise trip SHAKE and the tap threshold.
        if (lastT < 0L) {
            slow[0] = ax; slow[1] = ay; slow[2] = az; grav[0] = ax; grav[1] = ay; grav[2] = az; lastT = t
            lastMotion = t
            return out
        }
        // dt is clamped to 1..200 ms, so a repeated timestamp or a long gap cannot zero or
        // saturate the smoothing. For example, dt = 10 gives aMotion = 10/70 ≈ 0.14.
        val dt = (t - lastT).coerceIn(1L, 200L).toFloat()
        lastT = t

        // Lissages en temps réel (τ en ms) :
        //   alpha = dt / (τ + dt)
        val aMotion = dt / (60f + dt)    // τ 60 ms : baseline de mouvement
        val aGrav = dt / (150f + dt)     // τ 150 ms : inclinaison
        val aEnv = dt / (400f + dt)      // τ 400 ms : enveloppe d'énergie

        // The deviation is taken before the baseline moves, so a sudden spike shows at full size
        // in mag.
        val dx0 = ax - slow[0]; val dy0 = ay - slow[1]; val dz0 = az - slow[2]
        val mag = sqrt(dx0 * dx0 + dy0 * dy0 + dz0 * dz0)
        slow[0] += dx0 * aMotion
        slow[1] += dy0 * aMotion
        slow[2] += dz0 * aMotion
        // gravité = passe-bas du signal brut
        grav[0] += (ax - grav[0]) * aGrav
        grav[1] += (ay - grav[1]) * aGrav
        grav[2] += (az - grav[2]) * aGrav
        energy += aEnv * (mag - energy)

        // gyroscope calme (ou absent)
        val still = gyro.isNaN() || gyro < 1.5f
        // tapoter/bouger le téléphone = activité (recharge aussi le délai de validation) ;
        // le jitter de 0,1 m/s² ne le réveille pas
        if (energy > 0.8f || (!gyro.isNaN() && gyro > 0.5f)) lastMotion = t

        // secousse : taps ignorés jusqu'à 1,5 s après (main prise/reposée)
        if (energy > SHAKE) {
            // A shake ends this sample early, with no tap detection and no state step. The pending
            // group is dropped even in IDLE.
            if (state != State.IDLE) { reset(); out += Ev.Cancelled("secousse") }
            group.clear(); quietUntil = t + 1500
            return out
        }

        if (base != null) {
            val (d, ax2) = tilt(base!!, grav)
            tiltNow = d
            // This is only a preview from 60 % of tiltDeg (21° with the default 35°). Selecting a
            // colour or adding five still needs the full tiltDeg.
            dirNow = if (d >= config.tiltDeg * 0.6f) ax2 else 0
        } else { tiltNow = 0f; dirNow = 0 }

        // --- détection de tap : montée RAPIDE puis redescente RAPIDE ---
        // Montée au-dessus du seuil (axe z dominant), puis retour sous 45 % du seuil en ≤ 70 ms.
        // Anti-doublon 150 ms + aucune amplitude haute entre 50 et 15 ms avant la montée.
        hist.addLast(t to mag)
        // History keeps 120 ms, which covers the 50..15 ms look-back before a rise.
        while (hist.isNotEmpty() && t - hist.first().first > 120) hist.removeFirst()
        var tap = false
        if (rising < 0) {
            if (mag > config.tapThreshold && abs(dz0) > mag * 0.5f && t - lastTap > 150 && t >= quietUntil && still) {
                val prev = hist.filter { t - 50 <= it.first && it.first <= t - 15 }
                if (prev.isEmpty() || prev.all { it.second < config.tapThreshold * 0.5f }) rising = t
            }
        } else if (mag < config.tapThreshold * 0.45f) {
            // The tap is dated at the start of the rise, so the 150 ms anti-duplicate gap and the
            // group spacing are measured from the onset.
            if (t - rising <= 70) { tap = true; lastTap = rising }
            rising = -1
        } else if (t - rising > 70) rising = -1
        if (tap) out += Ev.RawTap(lastTap)

        when (state) {
            State.IDLE -> {
                if (tap) {
                    // un tap trop éloigné du précédent ouvre un nouveau groupe
                    if (group.isNotEmpty() && lastTap - group.last() > GROUP_GAP) group.clear()
                    group += lastTap
                }
                // groupe clos après GROUP_GAP sans tap : 3 taps = départ, 5 taps = sortie forcée
                if (group.isNotEmpty() && t - group.last() > GROUP_GAP) {
                    val n = group.size; val span = group.last() - group.first()
                    group.clear()
                    when {
                        // A start needs exactly 3 taps spanning at most 1200 ms, and the group
                        // counts as closed only after GROUP_GAP (600 ms) with no tap.
                        n == 3 && span <= 1200 -> {
                            state = State.START; stateAt = t
                            out += Ev.Started
                            if (config.wordMode) { // entrée directe en valeur : base = pose courante, sans choix de couleur
                                base = grav.copyOf(); state = State.VALUE; suit = 0
                                count = 0; needNeutral = true; lastGesture = t
                            }
                        }
                        n == 5 && span <= 2400 -> { out += Ev.Forced; quietUntil = t + 800 }
                    }
                }
            }
            // The base pose is captured 400 ms after the start, not at the third tap.
            State.START -> if (t - stateAt >= 400) { base = grav.copyOf(); state = State.SUIT; stateAt = t; pendDir = 0 }
            State.SUIT -> {
                val d = if (tiltNow >= config.tiltDeg) tilt(base!!, grav).second else 0
                // The same axis must be held for holdMs. Any change of axis, or dropping below
                // tiltDeg, restarts the timer.
                if (d != 0 && d == pendDir) {
                    if (t - pendAt >= config.holdMs) {
                        suit = d; state = State.VALUE; stateAt = t; count = 0
                        needNeutral = true; lastGesture = t; pendDir = 0
                        out += Ev.Suit(d)
                    }
                } else { pendDir = d; pendAt = t }
                if (state == State.SUIT && t - stateAt > SUIT_TIMEOUT) { reset(); out += Ev.Cancelled("pas de couleur") }
            }
            State.VALUE -> {
                if (needNeutral) { // attend le retour au neutre sans compter
                    // After returning to neutral, taps stay blocked for 200 ms more, so the jolt
                    // of coming back is not counted.
                    if (tiltNow < NEUTRAL_DEG) { needNeutral = false; lastGesture = t; quietUntil = maxOf(quietUntil, t + 200) }
                } else {
                    if (tap && tiltNow < 20f) { count++; lastGesture = t; out += Ev.Tap(count) }
                    val d = if (tiltNow >= config.tiltDeg) tilt(base!!, grav).second else 0
                    if (d != 0) {
                        if (pendDir == 0) { pendDir = d; pendAt = t }
                        else if (t - pendAt >= config.holdMs) {
                            // One hold adds 5, then neutral is required again, so it cannot
                            // repeat. For example, 2 taps plus one hold gives 7.
                            count += 5; needNeutral = true; pendDir = 0; lastGesture = t
                            out += Ev.Five(count)
                        }
                    } else pendDir = 0
                    // validation seulement si RIEN ne bouge depuis longtemps : pas de
                    // tap-in-progress, pas de maintien, ET aucun mouvement récent
                    // (téléphone tapoté, tourné, en transit — même sans tap valide)
                    val settled = t - maxOf(lastGesture, lastMotion) >= VALIDATE_MS && rising < 0 && pendDir == 0
                    if (count > 0 && settled) {
                        val sd = suit; val cnt = count
                        reset(); quietUntil = t + 800
                        // Here count > 0, so Error only comes from a count above maxValue. With
                        // the default of 13, a count of 14 gives Error(14).
                        out += if (cnt in 1..config.maxValue) Ev.Done(sd, cnt) else Ev.Error(cnt)
                    } else if (count == 0 && t - stateAt > VALUE_TIMEOUT) {
                        reset(); out += Ev.Cancelled("pas de valeur")
                    }
                }
                // Above maxValue + 5 (18 by default), the value is abandoned at once with
                // Error(99).
                if (state == State.VALUE && count > config.maxValue + 5) { reset(); out += Ev.Error(99) }   // balayage accidentel
            }
        }
        return out
    }

    enum class State { IDLE, START, SUIT, VALUE }

    companion object {
        /**
         * A higher threshold means a harder tap is needed, so TAP_LOW is the least sensitive
         * setting.
         */
        const val TAP_LOW = 9f
        const val TAP_MEDIUM = 6f      // seuil par défaut
        const val TAP_HIGH = 3.5f
        const val SHAKE = 7f
        const val NEUTRAL_DEG = 15f
        const val GROUP_GAP = 600L
        const val VALIDATE_MS = 2000L
        const val VALUE_TIMEOUT = 15000L
        const val SUIT_TIMEOUT = 20000L

        // Angle (°) et axe (1..4) de l'inclinaison de cur par rapport à base
        fun tilt(base: FloatArray, cur: FloatArray): Pair<Float, Int> {
            val b = norm(base); val c = norm(cur)
            // Rounding can push the dot product slightly outside ±1, where acos returns NaN.
            val dot = (b[0] * c[0] + b[1] * c[1] + b[2] * c[2]).coerceIn(-1f, 1f)
            val deg = Math.toDegrees(acos(dot).toDouble()).toFloat()
            val rot = cross(b, c)
            // e1 is the x axis projected onto the plane normal to b, and e2 = b × e1. The axis is
            // whichever of these two carries the larger share of the rotation.
            val proj = b[0] * b[0]
            var e1 = floatArrayOf(1f - proj, -b[0] * b[1], -b[0] * b[2])
            e1 = norm(e1)
            val e2 = cross(b, e1)
            val x = rot[0] * e2[0] + rot[1] * e2[1] + rot[2] * e2[2]
            val y = rot[0] * e1[0] + rot[1] * e1[1] + rot[2] * e1[2]
            val axis = if (abs(x) >= abs(y)) if (x > 0) 1 else 3 else if (y > 0) 2 else 4
            return deg to axis
        }
        private fun norm(a: FloatArray): FloatArray {
            // The floor on the magnitude avoids dividing by zero for a null vector.
            val m = sqrt(a[0]*a[0] + a[1]*a[1] + a[2]*a[2]).coerceAtLeast(1e-6f)
            return floatArrayOf(a[0]/m, a[1]/m, a[2]/m)
        }
        fun cross(a: FloatArray, b: FloatArray) = floatArrayOf(
            a[1]*b[2]-a[2]*b[1], a[2]*b[0]-a[0]*b[2], a[0]*b[1]-a[1]*b[0])
    }
}
