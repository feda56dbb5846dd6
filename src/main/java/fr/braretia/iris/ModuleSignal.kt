package fr.braretia.iris

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/** Conversion pure (sans Android) d'une carte en digits, pulses et WiFi. */
object ModuleSignal {

    const val CODE_COUNT = 0   // tout en "court : n impulsions"
    const val CODE_FIVES = 1   // un long vaut 5, puis les courts
    const val CODE_TENS = 2    // un long vaut 10, puis les courts

    const val SEND_BOTH = 0
    const val SEND_VALUE = 1
    const val SEND_SUIT = 2

    // Bits du masque des sorties
    const val OUT_VIBRATE = 1
    const val OUT_LED = 2
    const val OUT_BEEP = 4
    const val OUT_SCREEN = 8

    data class Settings(
        val code: Int = CODE_COUNT,
        val suitFirst: Boolean = false,
        val content: Int = SEND_BOTH,
        val shortMs: Int = 150,
        val longMs: Int = 600,
        val gapMs: Int = 250,
        val groupGapMs: Int = 1200,
        val repeat: Int = 1,
        val repeatGapMs: Int = 3000
    )

    // ── WiFi : modèles de noms et substitution ─────────────────

    val DEFAULT_SSIDS_FR = listOf(
        "{CARTE}",
        "★ {COURT} ★",
        "Votre carte : {CARTE}",
        "Je pense à {CARTE}"
    )
    val DEFAULT_SSIDS_EN = listOf(
        "{CARTE}",
        "★ {COURT} ★",
        "Your card: {CARTE}",
        "I'm thinking of {CARTE}"
    )

    const val MAX_SSIDS = 8

    private fun cap(s: String): String =
        s.lowercase().replaceFirstChar { it.uppercase() }

    /** Noms finaux pour une carte : substitution des modèles (8 au plus), troncature
     *  à 32 octets en UTF-8, doublons départagés par des espaces en fin de nom. */
    fun ssidNames(card: Card, templates: List<String>): List<String> {
        // Values and suits are 1-based, hence the -1. Free words have no value or suit, so both
        // are empty.
        val v = if (card.isWord) "" else cap((if (Card.english) Card.VALUES_EN else Card.VALUES)[card.value - 1])
        val c = if (card.isWord) "" else cap((if (Card.english) Card.SUITS_EN else Card.SUITS)[card.suit - 1])
        val out = ArrayList<String>()
        for (tpl in templates.take(MAX_SSIDS)) {
            val base = tpl.replace("{CARTE}", card.words)
                .replace("{COURT}", card.shortName)
                .replace("{VALEUR}", v)
                .replace("{COULEUR}", c)
                .replace(Regex("\\s+"), " ").trim()
            // A template that is only placeholders or spaces and ends up empty produces no name.
            if (base.isEmpty()) continue
            // Mot libre : un modèle n'utilisant que {VALEUR}/{COULEUR} n'a rien à afficher.
            if (card.isWord && (tpl.contains("{VALEUR}") || tpl.contains("{COULEUR}"))
                && !tpl.contains("{CARTE}") && !tpl.contains("{COURT}")) continue
            // Doublon : on ajoute des espaces en fin de nom (6 essais au plus).
            var s = cut32(base)
            var n = 0
            // A name still taken after 6 tries is dropped, because the check below adds it only if
            // it is new.
            while (out.contains(s) && n < 6) {
                n++
                s = cut32(s.trimEnd(), n) + " ".repeat(n)
            }
            if (s !in out) out.add(s)
        }
        return out
    }

    // ── Ouverture de session par URL /play ──────

    @Throws(UnsupportedEncodingException::class)
    fun playPath(seq: List<Int>, outputs: Int, delayMs: Int, text: String): String =
        "/play?s=" + seq.joinToString(",") + "&o=" + outputs + "&d=" + delayMs +
            "&t=" + URLEncoder.encode(text, "UTF-8")

    // ── Commande texte ─────────────────────────────
    // Format : "D <ms>", [option] "A <antenne>", [option] "P <sorties> t,t,..",
    // puis, s'il y a des noms, "T <sec>" et une ligne "N <nom>" par nom
    // (retours ligne remplacés par des espaces).

    fun command(
        delayMs: Int,
        pulses: List<Int>?,
        outputs: Int,
        ssids: List<String>,
        ssidSec: Int,
        antenna: Int = -1   // >=0 : ajoute la ligne "A <antenne>"
    ): String {
        val sb = StringBuilder()
        sb.append("D ").append(delayMs).append('\n')
        if (antenna >= 0) sb.append("A ").append(antenna).append('\n')
       // The P line is written only when there are pulses and at least one output bit is set.
       if (!pulses.isNullOrEmpty() && outputs != 0) {
            sb.append("P ")
                .append(outputs).append(' ')
                .append(pulses.joinToString(",")).append('\n')
        }
        if (ssids.isNotEmpty()) {
            sb.append("T ").append(ssidSec).append('\n')
            // Each name must stay on one "N" line, since the command is line-based.
            ssids.forEach { sb.append("N ").append(it.replace('\n', ' ')).append('\n') }
        }
        return sb.toString()
    }

    /** Raccourcit le nom jusqu'à ce qu'il tienne dans 32 octets UTF-8, moins [room] octets. */
    fun cut32(s: String, room: Int = 0): String {
        var out = s
        // This drops one char at a time until the UTF-8 size is at most 32 - room. For example, 33
        // ASCII chars become 32, or 30 with room 2.
        while (out.toByteArray(Charsets.UTF_8).size > 32 - room) out = out.dropLast(1)
        return out
    }

    /** Décompose la carte en nombres à signaler, selon le mode choisi. */
    fun numbers(card: Card, order: IntArray, s: Settings): List<Int> {
        if (card.isEsp) return listOf(Card.espDigit(card.value))
        if (card.isWord) return listOf(card.value)
        // The suit digit is the suit's 1-based position in order; for example, order [3,1,2,4]
        // turns suit 1 into 2. A suit missing from order falls back to its own number.
        val suitDigit = order.indexOf(card.suit).let { if (it < 0) card.suit else it + 1 }
        return when (s.content) {
            SEND_VALUE -> listOf(card.value)
            SEND_SUIT -> listOf(suitDigit)
            else -> if (s.suitFirst) listOf(suitDigit, card.value) else listOf(card.value, suitDigit)
        }
    }

    /** Conversion d'UN nombre en durées d'impulsions (longs d'abord, puis courts). */
    fun pulses(n: Int, s: Settings): List<Int> {
        val block = when (s.code) {
            CODE_FIVES -> 5
            CODE_TENS -> 10
            else -> 0
        }
        // Example with CODE_FIVES: 7 gives 1 long and 2 shorts, and 10 gives 2 longs. With
        // CODE_COUNT, 7 gives 7 shorts, and 0 gives an empty list.
        val longs = if (block > 0) n / block else 0
        val shorts = if (block > 0) n % block else n
        return List(longs) { s.longMs } + List(shorts) { s.shortMs }
    }

    /** Trame complète [impulsion, silence, impulsion, ...] en ms, répétée 1 à 5 fois. */
    fun sequence(card: Card, order: IntArray, s: Settings): List<Int> {
        // Example with default timings, CODE_FIVES, value 7 and suit digit 2:
        // [600,250,150,250,150,1200,150,250,150].
        val group = mutableListOf<Int>()
        numbers(card, order, s).forEachIndexed { i, n ->
            if (i > 0) group.add(s.groupGapMs)   // silence entre deux nombres
            pulses(n, s).forEachIndexed { j, d ->
                if (j > 0) group.add(s.gapMs)
                group.add(d)
            }
        }
        val out = mutableListOf<Int>()
        // A repeat of 0 or less still sends once, and anything above 5 is capped at 5.
        val times = s.repeat.coerceIn(1, 5)
        repeat(times) {
            if (it > 0) out.add(s.repeatGapMs)
            out.addAll(group)
        }
        return out
    }

    /**
     * This is the total in ms, gaps and repeat gaps included.
     */
    fun duration(seq: List<Int>): Int = seq.sum()

    /** Description lisible des nombres envoyés (●=court, ▬=long, dans l'ordre). */
    fun describe(card: Card, order: IntArray, s: Settings): String =
        numbers(card, order, s).joinToString("   puis   ") { n ->
            val long = when (s.code) {
                CODE_FIVES -> 5
                CODE_TENS -> 10
                else -> 0
            }
            // CODE_COUNT has no longs, so every pulse is shown as ●.
            n.toString() + " = " + pulses(n, s).joinToString(" ") { d ->
                if (long > 0 && d == s.longMs) "▬" else "●"
            }
        }
}
