package fr.braretia.iris

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Simulateur de gestes pour le [GestureDecoder] : produit des échantillons
 * accéléromètre/gyro synthétiques ([out]) puis les rejoue dans un décodeur via [run].
 * La fréquence d'échantillonnage est configurable ([hz]).
 */
class GestureSim(
    seed: Int = 1,
    val hz: Int = 100,
    val withGyro: Boolean = true
) {
    data class Sample(val t: Long, val ax: Float, val ay: Float, val az: Float, val gyro: Float)

    val out = ArrayList<Sample>()
    private var t = 0L
    private val rnd = Random(seed)

    /** Gravité au repos : appareil incliné de 0,7 rad autour de l'axe X. */
    var rest = floatArrayOf(0f, (9.81 * cos(0.7)).toFloat(), (9.81 * sin(0.7)).toFloat())
    /**
     * g is a copy, so tilt can move it while rest stays fixed.
     */
    private var g = rest.copyOf()

    /**
     * Integer division: 100 Hz gives 10 ms. hz must be at most 1000, otherwise dtMs is 0 and the
     * ms / dtMs divisions throw.
     */
    private val dtMs = 1000L / hz

    companion object {
        fun norm(a: FloatArray): FloatArray {
            // A zero vector gives NaN components.
            val n = sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2])
            return floatArrayOf(a[0] / n, a[1] / n, a[2] / n)
        }
        fun neg(a: FloatArray) = floatArrayOf(-a[0], -a[1], -a[2])

        /** Rotation de Rodrigues de [p] d'un angle [deg] autour de l'AXE UNITAIRE [k]. */
        fun rot(p: FloatArray, k: FloatArray, deg: Float): FloatArray {
            val th = deg * Math.PI / 180.0
            val c = cos(th).toFloat()
            val s = sin(th).toFloat()
            val kxp = GestureDecoder.cross(k, p)
            val kdp = k[0] * p[0] + k[1] * p[1] + k[2] * p[2]
            // Rodrigues' formula: p·cosθ + (k×p)·sinθ + k(k·p)(1−cosθ). It is only a pure rotation
            // when k has unit length.
            return FloatArray(3) { i -> p[i] * c + kxp[i] * s + k[i] * kdp * (1 - c) }
        }
    }

    /** Un échantillon : gravité courante + [extra] m/s² + bruit ([noise]·1,4·(Σ3u-1,5)). */
    private fun push(extra: FloatArray = FloatArray(3), gyro: Float = 0f, noise: Float = 0.08f) {
        out.add(
            Sample(
                t,
                g[0] + extra[0] + gauss() * noise,
                g[1] + extra[1] + gauss() * noise,
                g[2] + extra[2] + gauss() * noise,
                if (withGyro) gyro + abs(gauss()) * 0.02f else Float.NaN
            )
        )
        t += dtMs
    }

    /** Gaussiennes approximatives 1,4·(Σu-1,5). */
    private fun gauss(): Float {
        // The sum of three uniforms minus 1.5 has mean 0 and standard deviation 0.5. Scaling by
        // 1.4 gives 0.7.
        val u = rnd.nextFloat() + rnd.nextFloat() + rnd.nextFloat() - 1.5f
        return 1.4f * u
    }

    fun still(ms: Long): GestureSim {
        repeat((ms / dtMs).toInt()) { push() }
        return this
    }

    /** Une frappe : impulsion alternée à décroissance ~8 ms, gyro 0,3. */
    fun tap(amp: Float = 14f): GestureSim {
        // Covers about 40 ms, which is 4 samples at 100 Hz, but never fewer than 3.
        val nTap = (40 / dtMs).toInt().coerceAtLeast(3)
        repeat(nTap) { k ->
            val decay = exp(-(k * dtMs / 1000f) / 0.008f)
            val a = decay * amp * (if (k % 2 == 0) 1f else -0.5f)
            push(floatArrayOf(0.15f * a, 0.2f * a, -a), gyro = 0.3f)
        }
        return this
    }

    /** [n] frappes à [gapMs] ms d'intervalle, avec du repos entre deux frappes. */
    fun taps(n: Int, gapMs: Long = 250, amp: Float = 14f): GestureSim {
        repeat(n) { i ->
            tap(amp)
            // The 40 ms already spent in tap is subtracted, so taps start gapMs apart. The default
            // 250 ms leaves 210 ms of rest.
            if (i < n - 1) still(gapMs - 40)
        }
        return this
    }

    /**
     * Inclinaison : bascule la gravité de [deg]° autour d'un axe choisi par [dir],
     * tenue [holdMs], puis retour. L'axe est pris PERPENDICULAIRE à la gravité au repos.
     * Le gyro suit la vitesse angulaire du virage.
     */
    fun tilt(dir: Int, deg: Float = 45f, holdMs: Long = 1300, moveMs: Long = 300): GestureSim {
        val u = norm(rest)
        // The X axis minus its projection on gravity gives a horizontal axis. At the default rest
        // this is (1,0,0).
        val hr = norm(floatArrayOf(1f - u[0] * u[0], -u[0] * u[1], -u[0] * u[2]))
        val near = GestureDecoder.cross(u, hr)
        val axis = when (dir) { 1 -> near; 2 -> hr; 3 -> neg(near); else -> neg(hr) }
        val nMove = (moveMs / dtMs).toInt()
        // In rad/s: 45° over 0.3 s is about 2.62.
        val spinRadPerSec = (deg * PI / 180.0 / (moveMs / 1000.0)).toFloat()
        // virage : repos -> position inclinée
        for (i in 1..nMove) {
            g = rot(rest, axis, deg * i / nMove)
            push(gyro = spinRadPerSec)
        }
        // position tenue (gyro ≈ 0)
        repeat((holdMs / dtMs).toInt()) { push() }
        // retour : position inclinée -> repos
        for (i in nMove - 1 downTo 0) {
            g = rot(rest, axis, deg * i / nMove)
            push(gyro = spinRadPerSec)
        }
        // Resets g to rest so later gestures start from an exact copy of rest.
        g = rest.copyOf()
        return this
    }

    /** Marche : pas à 2 Hz, pics d'amplitude [amp] répartis sur les trois axes. */
    fun walk(ms: Long, amp: Float = 4f): GestureSim {
        repeat((ms / dtMs).toInt()) { i ->
            val s = i * dtMs / 1000.0
            // Two steps per second. Cubing keeps the sign and sharpens the peaks.
            val step = sin(2 * PI * 2 * s).toFloat()
            val spike = amp * step * step * step
            push(
                floatArrayOf(spike * 0.3f * sin(s * 3).toFloat(), spike, spike * 0.6f),
                gyro = 0.4f + abs(step) * 0.2f,
                noise = 0.3f
            )
        }
        return this
    }

    /** Secousse : 4 Hz, amplitude [amp]. */
    fun shake(ms: Long, amp: Float = 20f): GestureSim {
        repeat((ms / dtMs).toInt()) { i ->
            val s = i * dtMs / 1000.0
            // 8π rad/s is 4 Hz.
            val a = (amp * sin(s * (8 * PI))).toFloat()
            push(floatArrayOf(a, a * 0.4f, a * 0.3f), gyro = 3f)
        }
        return this
    }

    /** Pose l'appareil à plat (gravité sur l'axe Z). */
    fun flat(): GestureSim {
        rest = floatArrayOf(0f, 0f, 9.81f)
        g = rest.copyOf()
        return this
    }

    /**
     * Carte : 3 frappes, inclinaison [digit], puis [value] frappes ; avec [useFives],
     * chaque tranche de 5 est faite par une inclinaison de direction 2.
     */
    fun card(digit: Int, value: Int, useFives: Boolean = false): GestureSim {
        still(800).taps(3).still(900)
        tilt(digit).still(700)
        var v = value
        if (useFives) {
            // For example, value 7 gives one tilt followed by two taps.
            while (v >= 5) {
                tilt(2, holdMs = 1300).still(600)
                v -= 5
            }
        }
        if (v > 0) taps(v, gapMs = 330)
        return still(3000)
    }

    /** Mot : 3 frappes, puis [n] par tranches de 5 (inclinaison de direction 2) et frappes pour le reste. */
    fun word(n: Int): GestureSim {
        still(800).taps(3).still(900)
        var left = n
        while (left >= 5) {
            tilt(2, holdMs = 1300).still(600)
            left -= 5
        }
        if (left > 0) taps(left, gapMs = 330)
        return still(3000)
    }

    /**
     * Samples are fed in time order, and the events each one returns are concatenated.
     */
    fun run(d: GestureDecoder): List<GestureDecoder.Ev> =
        out.flatMap { d.feed(it.t, it.ax, it.ay, it.az, it.gyro) }
}
