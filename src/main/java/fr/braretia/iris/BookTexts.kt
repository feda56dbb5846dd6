/*
 * Supplies the demonstration texts in French when Tr.lang is exactly "fr" and in English for any
 * other value. page() and filler() return fixed multi-paragraph texts, and generated() builds a
 * short three-sentence passage from the sentence pools below. words() and docs() hand back lists
 * held by Card and Docs. Nothing here is mutable, and every call reads Tr.lang again, so each
 * result follows the language in force at that moment.
 */
package fr.braretia.iris

import kotlin.random.Random

/**
 * Les textes de démonstration, dans la langue courante.
 */
object BookTexts {

    // Une page complète, avec sa phrase pivot marquée de {MOT}
    private val FR_PAGE = "La pluie avait cessé vers la fin de l'après-midi, et la maison sentait le bois mouillé et le café. Louise posa le carton sur la table du salon. Il contenait les papiers de son grand-père, des lettres sans enveloppe, trois photographies et un carnet dont la reliure ne tenait plus qu'à un fil.\nElle l'ouvrit au hasard. L'écriture était petite, penchée, sans une rature. Il y parlait d'un été très ancien, d'une route blanche, d'une femme rencontrée sur un quai. Chaque page commençait par une date et finissait par un seul mot, toujours différent, comme une réponse à une question que personne n'avait posée.\nSur cette page-là, le mot était {MOT}. Louise le relut plusieurs fois. Elle ne comprenait pas pourquoi il lui semblait si familier. Elle referma le carnet, marcha jusqu'à la fenêtre et regarda longtemps les lumières du port s'allumer une à une.\nQuand elle revint s'asseoir, le thé avait refroidi. Elle prit un crayon, hésita, puis recopia la phrase entière sur le dos d'une enveloppe. Il faudrait bien, un jour, aller jusqu'au bout de cette route et demander à ceux qui restaient ce qu'il avait voulu dire. Mais ce soir il était tard, et la maison, autour d'elle, semblait attendre."
    /**
     * The English page follows the French one paragraph by paragraph: four paragraphs separated by
     * \n. It keeps the same literal {MOT} marker in the third paragraph, so one token serves both
     * languages.
     */
    private val EN_PAGE = "The rain had stopped late in the afternoon, and the house smelled of wet wood and coffee. Louise set the box down on the living room table. It held her grandfather's papers: letters without envelopes, three photographs, and a notebook whose binding hung by a thread.\nShe opened it at random. The handwriting was small and slanted, without a single correction. He wrote of a summer long ago, of a white road, of a woman met on a quay. Every page began with a date and ended with one word, always a different one, like the answer to a question nobody had asked.\nOn this page the word was {MOT}. Louise read it several times. She could not tell why it seemed so familiar. She closed the notebook, walked to the window and watched the lights of the harbour come on one by one.\nWhen she sat down again the tea had gone cold. She took a pencil, hesitated, then copied the whole sentence on the back of an envelope. One day she would have to follow that road to its end and ask those who were left what he had meant. But it was late tonight, and the house around her seemed to be waiting."

    // Le texte de remplissage, sans mot-clé.
    private val FR_FILL = "On ne savait presque rien des premières années. Le village gardait ses histoires comme d'autres gardent leurs clefs, au fond d'une poche, et ne les sortait que le soir.\n" +
        "Le vieux libraire, lui, se souvenait. Il disait que le train s'arrêtait encore deux fois par jour, que la place était plantée de tilleuls et que les enfants couraient derrière les voitures en criant. Il disait aussi que le facteur connaissait chacun par son prénom, et qu'il lisait les cartes postales avant de les remettre, sans jamais s'en cacher.\n" +
        "Puis la ligne avait fermé. Les tilleuls étaient tombés un hiver de grand vent, et l'on avait mis à leur place un parking que personne n'utilisait. Les volets de la gare étaient restés clos. Quelqu'un, pourtant, venait chaque printemps repeindre le banc du quai, d'un vert sombre et brillant, et repartait sans un mot.\n" +
        "Louise avait souvent demandé qui. On haussait les épaules. Peut-être un ancien employé, peut-être un voyageur qui avait manqué son train. Le libraire souriait sans répondre. Il essuyait ses lunettes, tournait une page et reprenait sa lecture, comme si la question ne s'adressait pas à lui. Elle finit par ne plus rien demander, et c'est alors que les choses commencèrent à changer."
    /**
     * Joined with + across four pieces, where each piece except the last ends in \n, so the
     * English filler also has four paragraphs. Unlike the page, it contains no {MOT} marker.
     */
    private val EN_FILL = "Almost nothing was known of the early years. The village kept its stories the way others keep their keys, deep in a pocket, and only took them out in the evening.\n" +
        "The old bookseller remembered. He said the train still stopped twice a day, that the square was planted with lime trees and that children ran shouting behind the cars. He also said that the postman knew everyone by name, and read the postcards before delivering them, without ever hiding it.\n" +
        "Then the line had closed. The lime trees came down one winter of high wind, and a car park nobody used was put in their place. The shutters of the station stayed closed. Yet every spring someone came to repaint the bench on the platform, a dark and shining green, and left without a word.\n" +
        "Louise had often asked who it was. People shrugged. A former employee, perhaps, or a traveller who had missed a train. The bookseller smiled and did not answer. He wiped his glasses, turned a page and went back to his reading, as if the question had not been meant for him. In the end she stopped asking, and that was when things began to change."

    /** La page de démonstration, dans la langue courante. */
    fun page(): String = if (Tr.lang == "fr") FR_PAGE else EN_PAGE

    /** Le remplissage de référence, dans la langue courante. */
    fun filler(): String = if (Tr.lang == "fr") FR_FILL else EN_FILL

    // Les phrases « avec un mot » portent un {MOT} ; les phrases « neutres » n'en portent pas.
    private val FR_WITH = listOf(
        "Il y repensa souvent par la suite, et le mot {MOT} lui revenait chaque fois.",
        "Au bas de la page, quelqu'un avait simplement écrit {MOT}, puis plus rien.",
        "Tout le monde parlait de {MOT} ce jour-là, sans trop savoir pourquoi.",
        "C'est alors qu'elle comprit que tout tournait autour de {MOT}.",
        "Le dernier mot de la lettre était {MOT}, souligné deux fois.",
        "On lui avait demandé de choisir, et il avait répondu {MOT} sans hésiter.",
        "Dans le carnet, la même idée revenait sans cesse : {MOT}.",
        "Personne n'aurait cru que {MOT} prendrait autant de place dans cette histoire.",
        "Elle referma le dossier en murmurant {MOT}, comme pour ne pas l'oublier.",
        "Le titre du chapitre suivant tenait en un seul mot : {MOT}."
    )
    /**
     * Ten English sentences, and each one contains exactly one {MOT}. generated() picks from this
     * list by its own size, so the French and English lists do not have to be the same length.
     */
    private val EN_WITH = listOf(
        "He often thought about it afterwards, and the word {MOT} kept coming back.",
        "At the bottom of the page, someone had simply written {MOT}, then nothing more.",
        "Everyone was talking about {MOT} that day, without really knowing why.",
        "It was then that she understood that everything revolved around {MOT}.",
        "The last word of the letter was {MOT}, underlined twice.",
        "When asked to choose, he answered {MOT} without hesitation.",
        "In the notebook, the same idea kept returning: {MOT}.",
        "Nobody would have guessed that {MOT} would matter so much in this story.",
        "She closed the file whispering {MOT}, as if not to forget it.",
        "The title of the next chapter was a single word: {MOT}."
    )
    /**
     * Ten French sentences without any {MOT}, all different from one another. generated() relies
     * on this: with distinct entries and at least two of them, the sentence after a duplicate draw
     * always differs from the first one.
     */
    private val FR_NEUTRAL = listOf(
        "La matinée avait commencé calmement, comme toutes les autres.",
        "Les documents étaient rangés dans l'ordre, sur le coin du bureau.",
        "Il fallait encore relire les notes de la veille avant la réunion.",
        "Dehors, la rue retrouvait peu à peu son animation habituelle.",
        "Chacun avait pris sa place autour de la grande table.",
        "Le café refroidissait doucement à côté des feuilles.",
        "Il était presque midi lorsque la décision fut prise.",
        "Les pages suivantes reprenaient les mêmes chiffres, en plus détaillé.",
        "Rien ne laissait deviner ce qui allait se passer ensuite.",
        "On entendait au loin le bruit régulier d'une horloge."
    )
    /**
     * The English neutral pool has the same rules: no {MOT} marker, ten sentences, all distinct.
     */
    private val EN_NEUTRAL = listOf(
        "The morning had started quietly, like every other one.",
        "The documents were neatly stacked on the corner of the desk.",
        "The notes from the day before still had to be read before the meeting.",
        "Outside, the street was slowly coming back to life.",
        "Everyone had taken their seat around the large table.",
        "The coffee was slowly getting cold next to the papers.",
        "It was almost noon when the decision was made.",
        "The following pages repeated the same figures in more detail.",
        "Nothing hinted at what was about to happen next.",
        "A clock could be heard ticking steadily in the distance."
    )

    /**
     * Un court passage généré : une phrase « avec un mot » entre deux phrases
     * neutres distinctes, dans la langue courante.
     */
    fun generated(rnd: Random): String {
        // The language is read once here, so the opening sentence, the middle sentence and the
        // closing sentence all come from the same language even if Tr.lang changes during the
        // call.
        val fr = Tr.lang == "fr"
        // Only the neutral pool is used for the first and last sentences, so the {MOT} marker can
        // appear only in the middle sentence.
        val neutres = if (fr) FR_NEUTRAL else EN_NEUTRAL
        val avec = if (fr) FR_WITH else EN_WITH
        // rnd.nextInt(size) returns an index from 0 to size - 1, so an empty pool would throw
        // here. Duplicate handling example with ten sentences: if both draws land on index 3, the
        // second sentence becomes index 4; if both land on index 9, the index wraps around to 0.
        val debut = neutres[rnd.nextInt(neutres.size)]
        // Deux tirages distincts : en cas de doublon, on prend la phrase suivante
        val suite = neutres[rnd.nextInt(neutres.size)]
            .let { if (it == debut) neutres[(neutres.indexOf(debut) + 1) % neutres.size] else it }
        // The middle sentence is drawn independently of the two neutral ones. It keeps its raw
        // {MOT} marker, because this method does not replace it with a word.
        val mot = avec[rnd.nextInt(avec.size)]
        // The three sentences are joined with single spaces and no trailing space. The order is
        // always: neutral sentence, sentence with the marker, then a different neutral sentence.
        return "$debut $mot $suite"
    }

    /** Les mots portés par les cartes, dans la langue courante. */
    fun words(): List<String> = if (Tr.lang == "fr") Card.DEFAULT_WORDS else Card.DEFAULT_WORDS_EN

    // Les documents traduits vivent dans Docs
    /** Les documents par défaut, dans la langue courante. */
    fun docs(): List<Docs.Doc> = if (Tr.lang == "fr") Docs.DEFAULTS else Docs.DEFAULTS_EN
}
