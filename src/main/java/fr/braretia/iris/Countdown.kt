package fr.braretia.iris

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator

/**
 * Décompte avant l'échéance, signalé par vibration et/ou bip selon les réglages.
 */
object Countdown {

    /** Instants des signaux 3, 2, 1 s avant l'échéance, sauf ceux déjà passés. */
    fun ticks(now: Long, due: Long): List<Long> =
        (3 downTo 1).map { due - it * 1000L }.filter { it >= now }

    /** Signale les dernières secondes puis attend l'échéance. */
    fun await(ctx: Context, due: Long) {
        val p = Prefs(ctx)
        if (p.warnVibrate || p.warnBeep) {
            // Instants already past are dropped, so a call made 2.5 s before due gives only the 2
            // s and 1 s signals.
            for (t in ticks(System.currentTimeMillis(), due)) {
                sleepTo(t)
                if (p.warnVibrate) Photos.buzz(ctx, 90)
                if (p.warnBeep) try {
                    val tone = ToneGenerator(AudioManager.STREAM_MUSIC, 60)
                    tone.startTone(ToneGenerator.TONE_PROP_BEEP, 90)
                    // Lets the 90 ms tone play before release stops it.
                    Thread.sleep(120)
                    tone.release()
                } catch (_: Exception) {}
            }
        }
        // Waits until due even when no signal is enabled.
        sleepTo(due)
    }

    private fun sleepTo(t: Long) {
        val ms = t - System.currentTimeMillis()
        // A past instant returns at once; Thread.sleep rejects negative values.
        if (ms > 0) Thread.sleep(ms)
    }
}
