package fr.braretia.iris

import java.io.ByteArrayOutputStream

/** Base32, SANS rembourrage. */
object Base32 {
    private const val ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    fun encode(data: ByteArray): String {
        val out = StringBuilder()
        var buffer = 0; var bits = 0
        for (b in data) { buffer = (buffer shl 8) or (b.toInt() and 0xff); bits += 8
            // The Int overflows on long input, but only the low bits (at most 12) are read, so
            // this never matters.
            while (bits >= 5) { out.append(ALPHA[(buffer shr (bits - 5)) and 31]); bits -= 5 } }
        // Leftover bits are zero-filled on the right: one byte gives two characters.
        if (bits > 0) out.append(ALPHA[(buffer shl (5 - bits)) and 31])
        return out.toString()
    }
    fun decode(s: String): ByteArray {
        val out = ByteArrayOutputStream()
        var buffer = 0; var bits = 0
        for (ch in s) {
            val v = ALPHA.indexOf(ch); require(v >= 0) { "caractère invalide" }
            buffer = (buffer shl 5) or v; bits += 5
            // Trailing bits under 8 are dropped.
            if (bits >= 8) { out.write((buffer shr (bits - 8)) and 255); bits -= 8 }
        }
        return out.toByteArray()
    }
}
