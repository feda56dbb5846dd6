package fr.braretia.iris

import kotlin.math.abs

/** A playing card, a custom word card (suit 0) or an ESP symbol card (suit ESP_SUIT). */
data class Card(val suit: Int, val value: Int, val word: String? = null) {
    val isWord get() = word != null

    // ESP cards carry suit ESP_SUIT and their glyph as word.
    val isEsp get() = suit == ESP_SUIT && word != null

    private val espName: String
        get() = (if (english) ESP_NAMES_EN else ESP_NAMES)[(value - 1).coerceIn(0, 4)]

    // Full description of the card in the current language. A word card is given
    // whole, an ESP card by the name of its symbol.
    val longName: String
        get() = when {
            // ESP cards also carry a word, so this test must come before the word test or they
            // would show their glyph.
            isEsp -> espName.uppercase()
            word != null -> word.uppercase()
            english -> "${VALUES_EN[value - 1]} OF ${SUITS_EN[suit - 1]}"
            else -> "${VALUES[value - 1]} DE ${SUITS[suit - 1]}"
        }

    // Rank name alone, e.g. "DAME" / "QUEEN".
    val valueName get() = when {
        isEsp -> espName.uppercase()
        word != null -> word.uppercase()
        else -> (if (english) VALUES_EN else VALUES)[value - 1]
    }
    // Suit part alone, e.g. "DE PIQUE" / "OF SPADES".
    val suitName get() = when {
        isEsp -> espName.uppercase()
        word != null -> word.uppercase()
        else -> if (english) "OF ${SUITS_EN[suit - 1]}" else "DE ${SUITS[suit - 1]}"
    }

    // Short label, e.g. "10♥", or the word itself.
    val shortName get() = word ?: ("${SHORT[value - 1]}${SYMBOLS[suit - 1]}")

    // A word card splits in two halves (see halves):
    //   - plain card: <value> = rank, <suit> = suit symbol
    //   - word card : <value> = 1st half, <suit> = 2nd half
    val valueText get() = word?.let { halves(it).first } ?: SHORT[value - 1]
    val suitSymbol get() = word?.let { halves(it).second } ?: SYMBOLS[suit - 1]
    // Suit word ("PIQUE") — same suit as suitSymbol. A word card has no such
    // thing, so its second half stands in.
    val suitWord get() = word?.let { halves(it).second } ?: (if (english) SUITS_EN else SUITS)[suit - 1]
    // Readable label, e.g. "Dame de Pique" / "Queen of Spades".
    val words: String
        get() {
            // Turns "DAME" into "Dame".
            fun capWord(s: String) = s.lowercase().replaceFirstChar { it.uppercase() }
            return when {
                isEsp -> espName
                word != null -> word
                english -> "${capWord(VALUES_EN[value - 1])} of ${capWord(SUITS_EN[suit - 1])}"
                else -> "${capWord(VALUES[value - 1])} de ${capWord(SUITS[suit - 1])}"
            }
        }

    companion object {
        // Short rank labels, French figures (V, D, R) or US ones (J, Q, K).
        val SHORT_FR = arrayOf("As", "2", "3", "4", "5", "6", "7", "8", "9", "10", "V", "D", "R")
        const val MAX_WORDS = 26
        const val ADMIN_CODE = "0000"
        // PIN that resolves to the forced card instead of being decoded.
        const val FORCE_CODE = "6789"
        // Suit id of the ESP cards.
        const val ESP_SUIT = 5
        // US figures (J, Q, K) instead of French ones in the short labels.
        @Volatile var usFigures = false
        val SHORT_US = arrayOf("A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K")
        val SHORT: Array<String> get() = if (usFigures) SHORT_US else SHORT_FR
        // English names instead of French ones.
        @Volatile var english = false
        val SUITS_EN = arrayOf("SPADES", "HEARTS", "CLUBS", "DIAMONDS")
        val VALUES_EN = arrayOf("ACE", "TWO", "THREE", "FOUR", "FIVE", "SIX", "SEVEN",
            "EIGHT", "NINE", "TEN", "JACK", "QUEEN", "KING")

        // Splits a word in two: at the space nearest the middle, else evenly.
        fun halves(w: String): Pair<String, String> {
            val s = w.trim()
            // An empty or one-character word becomes both halves, e.g. "A" gives "A" and "A".
            if (s.length < 2) return s to s
            val mid = s.length / 2.0
            // Only the space closest to the middle counts, e.g. "ab cd ef" splits into "ab" and
            // "cd ef".
            val space = s.indices.filter { s[it] == ' ' }.minByOrNull { abs(it - mid) }
            if (space != null && space > 0 && space < s.length - 1)
                return s.substring(0, space).trim() to s.substring(space + 1).trim()
            // With no usable space the first half takes the extra character: "Butterfly" gives
            // "Butte" and "rfly".
            val cut = (s.length + 1) / 2
            return s.substring(0, cut) to s.substring(cut)
        }

        // Default word lists, one per language.
        val DEFAULT_WORDS_EN = listOf("Cat", "House", "Sun", "Piano", "Star", "Moon", "Orange",
            "Guitar", "Boat", "Garden", "Mountain", "Butterfly", "Chocolate", "Cloud", "Car",
            "Flower", "Ocean", "Book", "Castle", "Dragon", "Elephant", "Umbrella", "Treasure",
            "Balloon", "Rose", "Mirror")
        val DEFAULT_WORDS = listOf("Chat", "Maison", "Soleil", "Piano", "Étoile", "Lune", "Orange",
            "Guitare", "Bateau", "Jardin", "Montagne", "Papillon", "Chocolat", "Nuage", "Voiture",
            "Fleur", "Océan", "Livre", "Château", "Dragon", "Éléphant", "Parapluie", "Trésor",
            "Ballon", "Rose", "Miroir")
        // Four digits: the first two pick a word (1..MAX_WORDS).
        fun decodeWord(pin: String, words: List<String>): Card? {
            if (pin.length != 4 || pin.any { !it.isDigit() }) return null
            // Only the first two digits select the word, e.g. "0399" picks the third word.
            val n = pin.substring(0, 2).toInt()
            if (n !in 1..MAX_WORDS) return null
            // A blank or missing list entry gives null rather than an empty card.
            val w = words.getOrNull(n - 1)?.trim().orEmpty()
            // Word cards use suit 0. Every getter checks word before indexing by suit, so
            // SYMBOLS[-1] is never reached.
            return if (w.isEmpty()) null else Card(0, n, w)
        }
        fun wordCard(n: Int, words: List<String>): Card? {
            val w = words.getOrNull(n - 1)?.trim().orEmpty()
            return if (w.isEmpty()) null else Card(0, n, w)
        }
        // Value first: two digits of value, then the suit digit.
        fun decodeValueFirst(pin: String, order: IntArray): Card? {
            if (pin.length != 4 || pin.any { !it.isDigit() }) return null
            // The third digit is the suit digit and the fourth is ignored, e.g. "1221" gives value
            // 12 with suit digit 2.
            val v = pin.substring(0, 2).toInt()
            val s = pin[2].digitToInt()
            if (v !in 1..13 || s !in 1..4) return null
            return Card(if (validOrder(order)) order[s - 1] else FRENCH[s - 1], v)
        }
        fun decode(pin: String, order: IntArray, valueFirst: Boolean): Card? =
            if (valueFirst) decodeValueFirst(pin, order) else decode(pin, order)
        // Example code for a card, in the chosen layout.
        fun exampleCode(card: Card, order: IntArray, valueFirst: Boolean): String {
            val s = suitDigit(card.suit, if (validOrder(order)) order else FRENCH)
            // For the queen of suit 2 in the default order: "12 2 x" with value first, else "2 12
            // x".
            return if (valueFirst) "%02d %d x".format(card.value, s) else "$s ${card.value} x"
        }

        // ESP symbol cards. The personal order maps the digit to the symbol id;
        // the default 1..5 keeps them as they are.
        val ESP_GLYPHS = arrayOf("☆", "≋", "□", "+", "○")   // Étoile, Vagues, Carré, Croix, Cercle
        val ESP_NAMES = arrayOf("Étoile", "Vagues", "Carré", "Croix", "Cercle")
        val ESP_NAMES_EN = arrayOf("Star", "Waves", "Square", "Cross", "Circle")
        val ESP_DEFAULT = intArrayOf(1, 2, 3, 4, 5)
        @Volatile var espOrder: IntArray = ESP_DEFAULT
        fun validEspOrder(o: IntArray?): Boolean = o != null && o.size == 5 && o.sorted() == listOf(1, 2, 3, 4, 5)
        /**
         * Out-of-range ids are clamped to 1..5, so esp(9) is the fifth symbol.
         */
        fun esp(id: Int) = Card(ESP_SUIT, id.coerceIn(1, 5), ESP_GLYPHS[id.coerceIn(1, 5) - 1])
        fun espDigit(id: Int, order: IntArray = espOrder): Int =
            (if (validEspOrder(order)) order else ESP_DEFAULT).indexOf(id).let { if (it < 0) id else it + 1 }
        // The first digit picks the ESP symbol through the order.
        fun decodeEsp(pin: String, order: IntArray): Card? {
            // Only the first digit matters; a three- or four-digit code is accepted so the same
            // entry serves both lengths.
            if (pin.length !in 3..4 || pin.any { !it.isDigit() }) return null
            val p = pin[0].digitToInt()
            if (p !in 1..5) return null
            return esp((if (validEspOrder(order)) order else ESP_DEFAULT)[p - 1])
        }

        val SUITS = arrayOf("PIQUE", "CŒUR", "TRÈFLE", "CARREAU")
        val SYMBOLS = arrayOf("♠", "♥", "♣", "♦")
        val VALUES = arrayOf("AS", "DEUX", "TROIS", "QUATRE", "CINQ", "SIX", "SEPT",
            "HUIT", "NEUF", "DIX", "VALET", "DAME", "ROI")

        fun isAdmin(pin: String) = pin == ADMIN_CODE
        fun isForce(pin: String) = pin == FORCE_CODE

        // The force code always wins over decoding.
        fun resolve(pin: String, forced: Card, american: Boolean = false): Card? =
            resolve(pin, forced, if (american) AMERICAN else FRENCH)

        fun resolve(pin: String, forced: Card, order: IntArray): Card? =
            if (pin == FORCE_CODE) forced else decode(pin, order)

        // ESP first, then words, then the normal card; the force code still wins.
        fun resolve(pin: String, forced: Card, order: IntArray, valueFirst: Boolean,
                    words: List<String>?, esp: IntArray? = null): Card? =
            if (pin == FORCE_CODE) forced else when {
                esp != null -> decodeEsp(pin, esp)
                words != null -> decodeWord(pin, words)
                else -> decode(pin, order, valueFirst)
            }

        /**
         * True only for a permutation of 1..4; callers fall back to FRENCH otherwise.
         */
        fun validOrder(o: IntArray?): Boolean = o != null && o.size == 4 && o.sorted() == listOf(1, 2, 3, 4)
        // Suit digit = position of the suit in order (1..4), 0 if absent.
        fun suitDigit(suit: Int, order: IntArray): Int = order.indexOf(suit) + 1
        /**
         * The default order is the identity, so the suit id is already its digit.
         */
        fun suitDigit(suit: Int, american: Boolean): Int =
            if (american) AMERICAN.indexOf(suit) + 1 else suit
        /**
         * Suit digit then value with no separator, e.g. suit 2, value 12 gives "212x".
         */
        fun example(card: Card, american: Boolean): String = "${suitDigit(card.suit, american)}${card.value}x"
        fun of(suit: Int, value: Int) = Card(suit.coerceIn(1, 4), value.coerceIn(1, 13))

        // Suit digit orders (digit = index + 1, entry = suit id):
        //  - FR (défaut) : pique(1) cœur(2) trèfle(3) carreau(4)
        //  - US : trèfle(1) carreau(2) cœur(3) pique(4)
        val FRENCH = intArrayOf(1, 2, 3, 4)
        val AMERICAN = intArrayOf(3, 4, 2, 1)

        fun decode(pin: String, american: Boolean = false) = decode(pin, if (american) AMERICAN else FRENCH)

        // Chiffre de couleur = POSITION dans order (1..4) ; ordre invalide => FR.
        fun decode(pin: String, order: IntArray): Card? {
            if (pin.length !in 3..4 || pin.any { !it.isDigit() }) return null
            val p = pin[0].digitToInt()
            if (p !in 1..4) return null
            val suit = (if (validOrder(order)) order else FRENCH)[p - 1]
            if (pin.length == 4) {
                // With four digits, digits two and three are tried as a face value first, e.g.
                // "2124" gives 12 of the suit for digit 2. Otherwise only the second digit counts
                // and the rest is ignored, so "2512" gives 5.
                val face = pin.substring(1, 3).toInt()          // 10..13
                if (face in 10..13) return Card(suit, face)
            }
            // A second digit of 0 yields null, so "203" decodes to nothing.
            val v = pin[1].digitToInt()                         // As..9
            return if (v in 1..9) Card(suit, v) else null
        }
    }
}
