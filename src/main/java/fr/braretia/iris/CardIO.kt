package fr.braretia.iris

import android.content.Intent
import android.content.SharedPreferences

/**
 * Reads and writes a [Card] (suit, value and an optional word) on Intents and in preferences.
 */
object CardIO {
    /** Extra key for the card's optional word. */
    const val EXTRA_WORD = "word"

    /** Write the card onto an Intent, word included (possibly null). */
    fun put(i: Intent, c: Card): Intent =
        i.putExtra("suit", c.suit)
            .putExtra("value", c.value)
            .putExtra(EXTRA_WORD, c.word)

    /** Rebuild the card an Intent carries; the word is null when absent. */
    fun get(i: Intent?): Card {
        // A null Intent, a missing extra and a word written as null by put all read as null here.
        val word = i?.getStringExtra(EXTRA_WORD)
        val value = i?.getIntExtra("value", 1) ?: 1
        // The default suit depends on whether a word was carried.
        return if (word != null) {
            // With a word, a missing suit falls back to 0; without one it falls back to 1.
            Card(i?.getIntExtra("suit", 0) ?: 0, value, word)
        } else {
            Card(i?.getIntExtra("suit", 1) ?: 1, value)
        }
    }

    /** Write the card as the pending one into preferences, word included (possibly null). */
    fun putPending(e: SharedPreferences.Editor, c: Card): SharedPreferences.Editor =
        e.putInt("glassesSuit", c.suit)
            .putInt("glassesValue", c.value)
            .putString("glassesWord", c.word)

    /** Rebuild the pending card from preferences; the word is null when absent. */
    fun pending(sp: SharedPreferences): Card {
        // putString with a null word removes the key, so a null word written by putPending reads
        // back as null.
        val word = sp.getString("glassesWord", null)
        // A missing value reads as 1, as in get.
        val value = sp.getInt("glassesValue", 1)
        // The default suit depends on whether a word was stored.
        return if (word != null) {
            Card(sp.getInt("glassesSuit", 0), value, word)
        } else {
            Card(sp.getInt("glassesSuit", 1), value)
        }
    }
}
