/*
 * Holds the default documents in French and in English, each with one {MOT} tag, plus helpers that
 * fill or remove that tag. One regex defines what counts as a tag, and every helper shares it, so
 * render, blank and count always agree on the same matches. render does the actual replacement,
 * plain is render without the ranges, and blank produces a version with no word at all.
 */
package fr.braretia.iris

/**
 * Documents dont le texte contient la balise {MOT}, remplacée par le mot choisi.
 */
object Docs {

    /** Nombre de documents. */
    const val COUNT = 4

    /**
     * The title becomes a file name in DocStore after cleaning. The text may hold zero, one or
     * several tags.
     */
    data class Doc(val title: String, val text: String)

    /**
     * Letter case is ignored and spaces are allowed inside the braces. So "{MOT}", "{ mot }" and
     * "{Mot}" all match, while "{MOTS}" and "{M O T}" do not.
     */
    private val TOKEN = Regex("""\{\s*[mM][oO][tT]\s*\}""")

    /** Textes par défaut, en français. */
    val DEFAULTS = listOf(
        Doc(
            title = "Liste de courses",
            text = """
                Lait
                Pain complet
                Tomates
                {MOT}
                Café
                Pâtes
                Fromage râpé
                Lessive
            """.trimIndent()
        ),
        Doc(
            title = "Ne pas oublier",
            text = """
                Appeler le garagiste avant jeudi.
                Rendre le livre à Claire.
                Cadeau de Julie : quelque chose avec « {MOT} ».
                Prendre rendez-vous chez le dentiste.
                Arroser les plantes du balcon.
            """.trimIndent()
        ),
        Doc(
            title = "Prédiction",
            text = """
                Ce soir, quelqu'un fera un choix libre.
                Je l'écris ici avant le spectacle, sans rien changer ensuite.

                Son choix sera : {MOT}

                Signé : le magicien.
            """.trimIndent()
        ),
        Doc(
            title = "Idées en vrac",
            text = """
                Vacances : la mer ou la montagne ?
                Recette de la tarte aux pommes de mamie.
                Pensée du jour : {MOT}.
                Ranger le garage un dimanche.
                Idée de cadeau : un carnet en cuir.
                Relire « Le Petit Prince ».
            """.trimIndent()
        )
    )

    /** Textes par défaut, en anglais. */
    val DEFAULTS_EN = listOf(
        Doc(
            title = "Shopping list",
            text = """
                Milk
                Wholemeal bread
                Tomatoes
                {MOT}
                Coffee
                Pasta
                Grated cheese
                Washing powder
            """.trimIndent()
        ),
        Doc(
            title = "Don't forget",
            text = """
                Call the garage before Thursday.
                Give the book back to Claire.
                Julie's present: something with “{MOT}”.
                Dentist appointment.
                Water the plants on the balcony.
            """.trimIndent()
        ),
        Doc(
            title = "Prediction",
            text = """
                Tonight, someone will freely choose something.
                I am writing it here before the show.

                The choice will be: {MOT}

                Signed: the magician.
            """.trimIndent()
        ),
        Doc(
            title = "Random ideas",
            text = """
                Holidays: the sea or the mountains?
                Grandma's apple pie recipe.
                Thought of the day: {MOT}.
                Tidy the garage one Sunday.
                Gift idea: a leather notebook.
                Read “The Little Prince” again.
            """.trimIndent()
        )
    )

    /**
     * Remplace chaque {MOT} par le mot ; renvoie le texte obtenu et les
     * plages où le mot a été inséré.
     */
    fun render(text: String, word: String): Pair<String, List<IntRange>> {
        // Copies the text piece by piece between matches. This keeps the ranges relative to the
        // output string, with earlier insertions already counted.
        val out = StringBuilder()
        val marked = mutableListOf<IntRange>()
        var last = 0
        TOKEN.findAll(text).forEach { m ->
            out.append(text, last, m.range.first)
            // Read after the preceding text is appended, so s is where the word starts in the
            // output. Example: "a {MOT} b" with "chat" gives s = 2, a range of 2..5, and the
            // result "a chat b".
            val s = out.length
            out.append(word)
            // With an empty word, the tag is removed and no range is recorded, so the list may be
            // shorter than count(text).
            if (word.isNotEmpty()) marked.add(s until out.length)
            // Continue just past the closing brace. In the example, the match is 2..6, so copying
            // resumes at index 7.
            last = m.range.last + 1
        }
        // Copies the tail after the last tag. When there is no tag, this copies the whole text
        // unchanged and the range list stays empty.
        out.append(text, last, text.length)
        return out.toString() to marked
    }

    /**
     * Le texte sans mot : une ligne qui ne contient QUE la balise disparaît,
     * les autres balises deviennent « … ».
     */
    fun blank(text: String) =
        text.lines()
            .filterNot { TOKEN.matches(it.trim()) }
            .joinToString("\n")
            .replace(TOKEN, "…")

    /** Nombre de balises {MOT} dans le texte. */
    fun count(text: String) = TOKEN.findAll(text).count()

    /**
     * Drops the ranges. DocStore writes this result to the .txt files.
     */
    fun plain(text: String, word: String) = render(text, word).first
}
