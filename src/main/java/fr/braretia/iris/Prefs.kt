package fr.braretia.iris

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Préférences persistantes (choix utilisateur). */
class Prefs(ctx: Context) {
    /**
     * Kotlin runs property initializers and init blocks in textual order, so sp must stay declared
     * above the init block that reads it. The key strings below are the stored format: renaming
     * one makes existing installs fall back to the default.
     */
    private val sp = ctx.getSharedPreferences("iris", Context.MODE_PRIVATE)
    /**
     * Card.usFigures and Card.english are filled here from the same keys and defaults as the
     * usFigures and englishWords properties. Their setters keep Card in step after that.
     */
    init {
        // Tr must be initialised before the defaults below read Tr.lang. The usFigures,
        // englishWords and moduleSsids defaults all depend on it.
        Tr.init(ctx)
        // Initialised here with the other shared helpers.
        Fonts.init(ctx)
        // Initialised here with the other shared helpers.
        PostItModels.init(ctx)
        // Figures à l'américaine : défaut selon la langue.
        Card.usFigures = sp.getBoolean("usFigures", Tr.lang != "fr")
        // Mots en anglais : défaut selon la langue.
        Card.english = sp.getBoolean("englishWords", Tr.lang != "fr")
        // Copies the stored order (or the default) into Card at startup. From then on the espOrder
        // setter keeps Card in step.
        Card.espOrder = espOrder
    }

    // ── Post-it : index de la main (Fonts.HANDS). Défaut 6 si l'ancienne police manuscrite
    //    (postitFont == 2) était choisie, sinon 0. ──
    var postitHand: Int
        get() = sp.getInt("postitHand",
            if (sp.getInt("postitFont", 0) == 2) 6 else 0).coerceIn(0, Fonts.HANDS.size - 1)
        set(v) { sp.edit().putInt("postitHand", v).apply() }

    /** Encre du post-it (0..2). */
    var postitInk: Int
        get() = sp.getInt("postitInk", 0).coerceIn(0, 2)
        set(v) { sp.edit().putInt("postitInk", v).apply() }

    /** Look marqueur, oui/non. Défaut NON. */
    var postitMarker: Boolean
        get() = sp.getBoolean("postitMarker", false)
        set(v) { sp.edit().putBoolean("postitMarker", v).apply() }

    /** Post-it en MAJUSCULES. Défaut : oui si l'ancienne police manuscrite était choisie. */
    var postitUpper: Boolean
        get() = sp.getBoolean("postitUpper", sp.getInt("postitFont", 0) == 2)
        set(v) { sp.edit().putBoolean("postitUpper", v).apply() }

    /** Rendu naturel (imparfait) du post-it. Défaut OUI. */
    var postitNatural: Boolean
        get() = sp.getBoolean("postitNatural", true)
        set(v) { sp.edit().putBoolean("postitNatural", v).apply() }

    /** Modèle de post-it retenu (id). */
    var postitModel: String
        get() = sp.getString("postitModel", "") ?: ""
        set(v) { sp.edit().putString("postitModel", v).apply() }

    // Lecture et écriture d'un entier borné.
    private fun int(k: String, d: Int, lo: Int, hi: Int) = sp.getInt(k, d).coerceIn(lo, hi)
    /**
     * Values are clamped before storing, and int() clamps again on read. A value stored out of
     * range through another path therefore reads back as the nearest bound.
     */
    private fun putInt(k: String, v: Int, lo: Int, hi: Int) { sp.edit().putInt(k, v.coerceIn(lo, hi)).apply() }

    // ── Module externe (optionnel) ──
    var moduleEnabled: Boolean
        get() = sp.getBoolean("moduleEnabled", false)
        set(v) { sp.edit().putBoolean("moduleEnabled", v).apply() }

    /** Hôte du module. */
    var moduleHost: String
        get() = sp.getString("moduleHost", null)?.takeIf { it.isNotBlank() } ?: Module.DEFAULT_HOST
        set(v) { sp.edit().putString("moduleHost", v.trim()).apply() }

    /** Code du signal (0..2). */
    var moduleCode: Int
        get() = int("moduleCode", 0, 0, 2)
        set(v) = putInt("moduleCode", v, 0, 2)

    /** Contenu signalé (0..2). */
    var moduleContent: Int
        get() = int("moduleContent", 0, 0, 2)
        set(v) = putInt("moduleContent", v, 0, 2)

    /** Couleur d'abord quand le contenu inclut couleur et valeur. Défaut NON (valeur d'abord). */
    var moduleSuitFirst: Boolean
        get() = sp.getBoolean("moduleSuitFirst", false)
        set(v) { sp.edit().putBoolean("moduleSuitFirst", v).apply() }

    /**
     * These durations are clamped on both read and write. For example, setting 20 stores 50, and
     * setting 900 stores 500.
     */
    var moduleShortMs: Int
        get() = int("moduleShortMs", 150, 50, 500)
        set(v) = putInt("moduleShortMs", v, 50, 500)

    var moduleLongMs: Int
        get() = int("moduleLongMs", 600, 300, 1500)
        set(v) = putInt("moduleLongMs", v, 300, 1500)

    var moduleGapMs: Int
        get() = int("moduleGapMs", 250, 100, 1000)
        set(v) = putInt("moduleGapMs", v, 100, 1000)

    /**
     * The default 1200 lies inside 500..4000. Any new default must fall within the range, or
     * coerceIn will move it.
     */
    var moduleGroupGapMs: Int
        get() = int("moduleGroupGapMs", 1200, 500, 4000)
        set(v) = putInt("moduleGroupGapMs", v, 500, 4000)

    /** Nombre de répétitions du signal (1..3). Défaut 1. */
    var moduleRepeat: Int
        get() = int("moduleRepeat", 1, 1, 3)
        set(v) = putInt("moduleRepeat", v, 1, 3)

    /** Délai avant le signal, en secondes (0 = sans). */
    var moduleDelaySec: Int
        get() = int("moduleDelaySec", 0, 0, 60)
        set(v) = putInt("moduleDelaySec", v, 0, 60)

    /** Masque des sorties (0..15). Défaut 3. */
    var moduleOutputs: Int
        get() = int("moduleOutputs", 3, 0, 15)
        set(v) = putInt("moduleOutputs", v, 0, 15)

    /** Mode de liaison (0..1). Défaut 0. */
    var moduleLink: Int
        get() = int("moduleLink", 0, 0, 1)
        set(v) = putInt("moduleLink", v, 0, 1)

    /** Sorties en impulsions. Défaut OUI. */
    var modulePulses: Boolean
        get() = sp.getBoolean("modulePulses", true)
        set(v) { sp.edit().putBoolean("modulePulses", v).apply() }

    /** Signal par SSID. Défaut OUI. */
    var moduleSsid: Boolean
        get() = sp.getBoolean("moduleSsid", true)
        set(v) { sp.edit().putBoolean("moduleSsid", v).apply() }

    /** Durée liée au SSID, en secondes (0..900). Défaut 120. */
    var moduleSsidSec: Int
        get() = int("moduleSsidSec", 120, 0, 900)
        set(v) = putInt("moduleSsidSec", v, 0, 900)

    /** SSID utilisés (8 au plus), un par ligne ; défaut selon la langue. */
    var moduleSsids: List<String>
        get() = sp.getString("moduleSsids", null)?.split('\n')
            ?: if (Tr.lang == "fr") ModuleSignal.DEFAULT_SSIDS_FR else ModuleSignal.DEFAULT_SSIDS_EN
        set(v) { sp.edit().putString("moduleSsids", v.take(ModuleSignal.MAX_SSIDS).joinToString("\n")).apply() }

    /** Antenne (0..2). */
    var moduleAntenna: Int
        get() = int("moduleAntenna", 0, 0, 2)
        set(v) = putInt("moduleAntenna", v, 0, 2)

    /** Réglage BLE du module (texte). */
    var moduleBle: String
        get() = sp.getString("moduleBle", "") ?: ""
        set(v) { sp.edit().putString("moduleBle", v).apply() }

    /** Réglages de rythme du signal, façonnés pour [ModuleSignal]. */
    val moduleSettings get() = ModuleSignal.Settings(moduleCode, moduleSuitFirst, moduleContent,
        moduleShortMs, moduleLongMs, moduleGapMs, moduleGroupGapMs, moduleRepeat)

    // ── Post-it : disparition (optionnelle) ──
    var postitVanish: Boolean
        get() = sp.getBoolean("postitVanish", false)
        set(v) = sp.edit().putBoolean("postitVanish", v).apply()

    /** Délai avant disparition du post-it, en secondes. Défaut 60. */
    var postitVanishSec: Int
        get() = sp.getInt("postitVanishSec", 60)
        set(v) = sp.edit().putInt("postitVanishSec", v).apply()

    /** Lunettes : couleurs en toutes lettres. Défaut NON. */
    var glassesSuitWords: Boolean
        get() = sp.getBoolean("glassesSuitWords", false)
        set(v) = sp.edit().putBoolean("glassesSuitWords", v).apply()

    /**
     * A plain flag, true by default.
     */
    var revealSheet: Boolean
        get() = sp.getBoolean("revealSheet", true)
        set(v) = sp.edit().putBoolean("revealSheet", v).apply()

    /**
     * When true, revealPhoto is true even in word mode. migr125 fills this from the old revealMode
     * key.
     */
    var revealEffect: Boolean
        get() = sp.getBoolean("revealEffect", false)
        set(v) = sp.edit().putBoolean("revealEffect", v).apply()

    /**
     * A plain flag, false by default.
     */
    var revealVideo: Boolean
        get() = sp.getBoolean("revealVideo", false)
        set(v) = sp.edit().putBoolean("revealVideo", v).apply()

    /** Index de la police du livre (Fonts.BOOK) ; -1 par défaut. */
    var bookFont: Int
        get() = sp.getInt("bookFont", -1).coerceIn(-1, Fonts.BOOK.size - 1)
        set(v) = sp.edit().putInt("bookFont", v).apply()

    /** Encre du livre (0..2). */
    var bookInk: Int
        get() = sp.getInt("bookInk", 0).coerceIn(0, 2)
        set(v) = sp.edit().putInt("bookInk", v).apply()

    /** Surlignage dans le livre (oui par défaut). */
    var bookHighlight: Boolean
        get() = sp.getBoolean("bookHighlight", true)
        set(v) = sp.edit().putBoolean("bookHighlight", v).apply()

    /** Texte brut du livre. Défaut = BookTexts.page(). */
    var bookText: String
        get() = sp.getString("bookText", null) ?: BookTexts.page()
        set(v) = sp.edit().putString("bookText", v).apply()

    /** Zoom du livre. Défaut NON. */
    var bookZoom: Boolean
        get() = sp.getBoolean("bookZoom", false)
        set(v) = sp.edit().putBoolean("bookZoom", v).apply()

    /** Modèle de livre retenu (id). */
    var bookModel: String
        get() = sp.getString("bookModel", "") ?: ""
        set(v) = sp.edit().putString("bookModel", v).apply()

    /** Nombre de jours (0..30). Défaut 0. */
    var bookDays: Int
        get() = sp.getInt("bookDays", 0).coerceIn(0, 30)
        set(v) = sp.edit().putInt("bookDays", v.coerceIn(0, 30)).apply()

    /** Heure en minutes depuis minuit (0..1439). Défaut 695 = 11h35. */
    var bookMinutes: Int
        get() = sp.getInt("bookMinutes", 695).coerceIn(0, 1439)
        set(v) = sp.edit().putInt("bookMinutes", v.coerceIn(0, 1439)).apply()

    /** Délai des pupilles, en secondes (0..30). Défaut 8. */
    var pupilsDelaySec: Int
        get() = sp.getInt("pupilsDelay", 8).coerceIn(0, 30)
        set(v) = sp.edit().putInt("pupilsDelay", v.coerceIn(0, 30)).apply()

    // ── Avertissement discret ──
    /** Avertir par vibration. Défaut OUI. */
    var warnVibrate: Boolean
        get() = sp.getBoolean("warnVibrate", true)
        set(v) = sp.edit().putBoolean("warnVibrate", v).apply()

    /** Avertir par bip. Défaut NON. */
    var warnBeep: Boolean
        get() = sp.getBoolean("warnBeep", false)
        set(v) = sp.edit().putBoolean("warnBeep", v).apply()

    // ── Impression depuis le livre ──
    /** Déclencheur d'impression (0..3). */
    var printTrigger: Int
        get() = sp.getInt("printTrigger", 0).coerceIn(0, 3)
        set(v) = sp.edit().putInt("printTrigger", v).apply()

    /** Défaut OUI. */
    var printVanish: Boolean
        get() = sp.getBoolean("printVanish", true)
        set(v) = sp.edit().putBoolean("printVanish", v).apply()

    /** Marque de l'imprimante de poche. */
    var pocketBrand: String
        get() = sp.getString("pocketBrand", "") ?: ""
        set(v) = sp.edit().putString("pocketBrand", v).apply()

    /** Nom de l'imprimante de poche. */
    var pocketName: String
        get() = sp.getString("pocketName", "") ?: ""
        set(v) = sp.edit().putString("pocketName", v).apply()

    /** Délai du livre, en secondes (0..60, défaut 8). */
    var bookDelaySec: Int
        get() = sp.getInt("bookDelay", 8).coerceIn(0, 60)
        set(v) = sp.edit().putInt("bookDelay", v.coerceIn(0, 60)).apply()

    // ── Livre : disparition ──
    /** Disparition du livre. Défaut NON. */
    var bookVanish: Boolean
        get() = sp.getBoolean("bookVanish", false)
        set(v) = sp.edit().putBoolean("bookVanish", v).apply()

    /** Délai avant disparition (secondes). Défaut 120. */
    var bookVanishSec: Int
        get() = sp.getInt("bookVanishSec", 120)
        set(v) = sp.edit().putInt("bookVanishSec", v).apply()

    var adminSeen: Boolean
        get() = sp.getBoolean("adminSeen", false)
        set(v) = sp.edit().putBoolean("adminSeen", v).apply()

    /** Nom du dossier des documents. « Notes » par défaut. */
    var docFolderName: String
        get() = sp.getString("docFolderName", null)?.takeIf { it.isNotBlank() } ?: "Notes"
        set(v) = sp.edit().putString("docFolderName", v.trim()).apply()

    var docFiles: Boolean
        get() = sp.getBoolean("docFiles", false)
        set(v) = sp.edit().putBoolean("docFiles", v).apply()

    /** Les 4 documents. Défaut (ou entrée manquante) : BookTexts.docs(). */
    var docs: List<Docs.Doc>
        get() = sp.getString("docs", null)?.let {
            // Malformed JSON replaces all 4 documents with the defaults instead of throwing.
            try {
                // Always yields exactly 4 documents. An index that is missing or not an object
                // takes BookTexts.docs()[i], and extra entries are ignored. For example, a stored
                // array of 2 objects gives those 2 followed by default docs 3 and 4. A missing "t"
                // or "x" reads as "".
                JSONArray(it).let { a -> (0 until Docs.COUNT).map { i ->
                    (a.optJSONObject(i)?.let { o -> Docs.Doc(o.optString("t"), o.optString("x")) }) ?: BookTexts.docs()[i] } }
            } catch (e: Exception) { BookTexts.docs() }
        } ?: BookTexts.docs()
        set(v) { sp.edit().putString("docs", JSONArray(v.map { JSONObject().put("t", it.title).put("x", it.text) }).toString()).apply() }

    /** Photo révélée hors mode mot, ou si [revealEffect]. */
    val revealPhoto: Boolean get() = !wordMode || revealEffect

    /** Dernier mot retenu. */
    var lastWord: String?
        get() = sp.getString("lastWord", null)
        set(v) = sp.edit().putString("lastWord", v).apply()

    /** Prédatation des documents. Défaut OUI. */
    var docPredate: Boolean
        get() = sp.getBoolean("docPredate", true)
        set(v) = sp.edit().putBoolean("docPredate", v).apply()

    /** Décalage de prédatation, en heures (1..96). Défaut 20. */
    var docPredateHours: Int
        get() = sp.getInt("docPredateHours", 20).coerceIn(1, 96)
        set(v) = sp.edit().putInt("docPredateHours", v.coerceIn(1, 96)).apply()

    // ── Mode mot ──
    var wordMode: Boolean
        get() = sp.getBoolean("wordMode", false)
        set(v) = sp.edit().putBoolean("wordMode", v).apply()

    /** 26 mots au plus. Défaut : BookTexts.words(). */
    var words: List<String>
        get() = sp.getString("words", null)?.let {
            // Malformed JSON gives the default word list.
            try {
                // Keeps at most 26 entries and does not pad shorter lists, unlike docs. A stored
                // list of 5 words reads back as 5.
                JSONArray(it).let { a -> (0 until minOf(a.length(), Card.MAX_WORDS)).map { i -> a.optString(i, "") } }
            } catch (e: Exception) { BookTexts.words() }
        } ?: BookTexts.words()
        set(v) { sp.edit().putString("words", JSONArray(v.take(Card.MAX_WORDS).map { it.trim() }).toString()).apply() }

    /** Numéro (1..26) du mot forcé. Défaut 1. */
    var forcedWord: Int
        get() = sp.getInt("forcedWord", 1).coerceIn(1, Card.MAX_WORDS)
        set(v) = sp.edit().putInt("forcedWord", v.coerceIn(1, Card.MAX_WORDS)).apply()

    // ── Mode ESP (exclu par le mode mot) ──
    var espMode: Boolean
        get() = sp.getBoolean("espMode", false) && !wordMode
        set(v) { sp.edit().putBoolean("espMode", v).apply() }

    /** Ordre ESP ; défaut [Card.ESP_DEFAULT]. */
    var espOrder: IntArray
        get() = sp.getString("espOrder", null)?.let { s ->
            s.map { it.digitToIntOrNull() }.filterNotNull()
                .toIntArray().takeIf { Card.validEspOrder(it) }
        } ?: Card.ESP_DEFAULT.copyOf()
        set(v) {
            // An invalid order is dropped without storing it and without updating Card.espOrder,
            // so the two stay equal.
            if (Card.validEspOrder(v)) {
                sp.edit().putString("espOrder", v.joinToString("")).apply()
                // Card gets its own copy, so later changes to the caller's array do not reach
                // Card.
                Card.espOrder = v.copyOf()
            }
        }

    /** L'ordre ESP, ou null hors mode ESP. */
    val espOrderIfEspMode: IntArray? get() = if (espMode) espOrder else null

    /**
     * Kept within 1..5 on both read and write, and this value is passed as is to Card.esp().
     */
    var forcedEsp: Int
        get() = sp.getInt("forcedEsp", 1).coerceIn(1, 5)
        set(v) = sp.edit().putInt("forcedEsp", v.coerceIn(1, 5)).apply()

    /** La carte forcée : la carte ESP, le mot forcé (ou le premier mot non vide) en mode mot,
     *  sinon [forcedCard]. */
    val forced: Card get() = if (espMode) Card.esp(forcedEsp)
        else if (wordMode) (Card.wordCard(forcedWord, words)
            ?: words.withIndex().firstOrNull { it.value.isNotBlank() }
                ?.let { Card(0, it.index + 1, it.value.trim()) }
            ?: forcedCard)
        else forcedCard

    /** Les mots, ou null hors mode mot. */
    val wordsIfWordMode: List<String>? get() = if (wordMode) words else null

    /** Valeur avant couleur. Défaut NON. */
    var valueFirst: Boolean
        get() = sp.getBoolean("valueFirst", false)
        set(v) = sp.edit().putBoolean("valueFirst", v).apply()

    /** Figures à l'américaine. Défaut selon la langue. */
    var usFigures: Boolean
        get() = sp.getBoolean("usFigures", Tr.lang != "fr")
        set(v) { sp.edit().putBoolean("usFigures", v).apply(); Card.usFigures = v }

    /** Mots en anglais. Défaut selon la langue. */
    var englishWords: Boolean
        get() = sp.getBoolean("englishWords", Tr.lang != "fr")
        set(v) { sp.edit().putBoolean("englishWords", v).apply(); Card.english = v }

    /** Découpage des mots sur les lunettes. */
    var glassesWordSplit: Int
        get() = sp.getInt("glassesWordSplit", 0)
        set(v) { sp.edit().putInt("glassesWordSplit", v).apply() }


    /**
     * Clamped only on read: the setter stores the raw value, which then reads back clamped to
     * 0..3.
     */
    var postitColor: Int
        get() = sp.getInt("postitColor", 0).coerceIn(0, 3)
        set(v) = sp.edit().putInt("postitColor", v).apply()

    // ── Post-it ──
    var postitFont: Int
        get() = sp.getInt("postitFont", 0).coerceIn(0, 2)
        set(v) = sp.edit().putInt("postitFont", v).apply()

    /** Position du post-it (0..5). */
    var postitWhere: Int
        get() = sp.getInt("postitWhere", 0).coerceIn(0, 5)
        set(v) = sp.edit().putInt("postitWhere", v).apply()

    /** Délai avant écriture au post-it (secondes). */
    var postitDelaySec: Int
        get() = sp.getInt("postitDelay", 8).coerceIn(3, 30)
        set(v) = sp.edit().putInt("postitDelay", v.coerceIn(3, 30)).apply()

    /**
     * Kept within 1..10 on both read and write, with a default of 3.
     */
    var postitFadeSec: Int
        get() = sp.getInt("postitFade", 3).coerceIn(1, 10)
        set(v) = sp.edit().putInt("postitFade", v.coerceIn(1, 10)).apply()

    /** Taille des lettres du post-it (défaut 22, plage 12–40). */
    var postitSize: Int
        get() = sp.getInt("postitSize", 22).coerceIn(12, 40)
        set(v) = sp.edit().putInt("postitSize", v.coerceIn(12, 40)).apply()

    /** Mots sur le post-it. Défaut OUI. */
    var postitWords: Boolean
        get() = sp.getBoolean("postitWords", true)
        set(v) = sp.edit().putBoolean("postitWords", v).apply()

    /**
     * Not clamped. The stored value is returned unchanged, with a default of 0.
     */
    var eyes: Int
        get() = sp.getInt("eyes", 0)
        set(v) = sp.edit().putInt("eyes", v).apply()

    /**
     * Not clamped: any stored integer is returned as is. The default is 70.
     */
    var opacity: Int
        get() = sp.getInt("opacity", 70)
        set(v) = sp.edit().putInt("opacity", v).apply()

    /**
     * The stored key is "save", not the property name. The same applies to "back", "print",
     * "postit", "glasses" and others below, so match the key string, not the property name, when
     * reading these elsewhere.
     */
    var saveToGallery: Boolean
        get() = sp.getBoolean("save", true)
        set(v) = sp.edit().putBoolean("save", v).apply()

    var backCamera: Boolean
        get() = sp.getBoolean("back", true)
        set(v) = sp.edit().putBoolean("back", v).apply()

    /** Mode d'ouverture ([MODE_ARMED], [MODE_SYSTEM_CAMERA] ou [MODE_IN_APP]). */
    var mode: Int
        get() = sp.getInt("mode", MODE_ARMED)
        set(v) = sp.edit().putInt("mode", v).apply()

    /** Accès à tous les fichiers déjà demandé. */
    var allFilesAsked: Boolean
        get() = sp.getBoolean("allFilesAsked", false)
        set(v) = sp.edit().putBoolean("allFilesAsked", v).apply()

    /** Échelle du texte, plage 30..100, défaut 55. */
    var textScale: Int
        get() = sp.getInt("textScale", 55).coerceIn(
            30, 100)
        set(v) = sp.edit().putInt("textScale",
            v.coerceIn(30, 100)).apply()

    /** Couleur forcée (1..4), défaut 1. */
    var forcedSuit: Int
        get() = sp.getInt("forcedSuit", 1).coerceIn(1, 4)
        set(v) = sp.edit().putInt("forcedSuit", v.coerceIn(1, 4)).apply()

    /** Valeur forcée (1..13), défaut 1. */
    var forcedValue: Int
        get() = sp.getInt("forcedValue", 1).coerceIn(1, 13)
        set(v) = sp.edit().putInt("forcedValue", v.coerceIn(1, 13)).apply()

    /** La carte forcée : couleur + valeur. */
    val forcedCard: Card get() = Card.of(forcedSuit, forcedValue)

    // ── Impression ──
    var printEnabled: Boolean
        get() = sp.getBoolean("print", false)
        set(v) = sp.edit().putBoolean("print", v).apply()

    /** Défaut : imprimante IPP. */
    var printer: Int
        get() = sp.getInt("printer", PRINTER_IPP)
        set(v) = sp.edit().putInt("printer", v).apply()

    // ── Imprimante IPP ──
    var ippUri: String?
        get() = sp.getString("ippUri", null)
        set(v) = sp.edit().putString("ippUri", v).apply()

    var ippName: String?
        get() = sp.getString("ippName", null)
        set(v) = sp.edit().putString("ippName", v).apply()

    /** Imprimer le pied de page. Défaut OUI. */
    var printFooter: Boolean
        get() = sp.getBoolean("printFooter", true)
        set(v) = sp.edit().putBoolean("printFooter", v).apply()

    /** Coordonnées du pied de page. */
    var contactName: String
        get() = sp.getString("cName", "Jean Exemple") ?: ""
        set(v) { sp.edit().putString("cName", v).apply() }
    /**
     * The default text applies only while the key is absent. Storing "" keeps the field empty
     * instead of bringing the default back.
     */
    var contactSite: String
        get() = sp.getString("cSite", "www.site.example") ?: ""
        set(v) { sp.edit().putString("cSite", v).apply() }
    /**
     * The default text applies only while the key is absent. Storing "" keeps the field empty.
     */
    var contactPhone: String
        get() = sp.getString("cPhone", "+33 (6) 00 00 00 00") ?: ""
        set(v) { sp.edit().putString("cPhone", v).apply() }
    var contactEmail: String
        get() = sp.getString("cEmail", "") ?: ""
        set(v) { sp.edit().putString("cEmail", v).apply() }
    var contactFacebook: String
        get() = sp.getString("cFacebook", "") ?: ""
        set(v) { sp.edit().putString("cFacebook", v).apply() }
    var contactInstagram: String
        get() = sp.getString("cInstagram", "") ?: ""
        set(v) { sp.edit().putString("cInstagram", v).apply() }
    var contactTiktok: String
        get() = sp.getString("cTiktok", "") ?: ""
        set(v) { sp.edit().putString("cTiktok", v).apply() }
    var contactYoutube: String
        get() = sp.getString("cYoutube", "") ?: ""
        set(v) { sp.edit().putString("cYoutube", v).apply() }

    /** Jeu de contact courant, assemblé tout entier pour le pied de page. */
    val contactFields get() = FooterLayout.Fields(contactName, contactSite, contactPhone, contactEmail,
        contactFacebook, contactInstagram, contactTiktok, contactYoutube)

    /** Délai de disparition, en secondes (voir [VANISH_DELAYS]). Défaut 60. */
    var vanishDelaySec: Int
        get() = sp.getInt("vanishDelay", 60)
        set(v) = sp.edit().putInt("vanishDelay", v).apply()

    /** Effet de disparition ([EFFECT_FADE], [EFFECT_DISSOLVE], [EFFECT_NONE]). Défaut dissolution. */
    var vanishEffect: Int
        get() = sp.getInt("vanishEffect", EFFECT_DISSOLVE)
        set(v) = sp.edit().putInt("vanishEffect", v).apply()

    /** Échelle du texte imprimé, plage 50..300, défaut 200. */
    var printTextScale: Int
        get() = sp.getInt("printTextScale", 200).coerceIn(50, 300)
        set(v) = sp.edit().putInt("printTextScale", v.coerceIn(50, 300)).apply()

    var overlayAsked: Boolean
        get() = sp.getBoolean("overlayAsked", false)
        set(v) = sp.edit().putBoolean("overlayAsked", v).apply()

    /**
     * FX_GLASSES is active only while postitEnabled is false, because the effect getter checks the
     * post-it first.
     */
    var glassesEnabled: Boolean
        get() = sp.getBoolean("glasses", false)
        set(v) = sp.edit().putBoolean("glasses", v).apply()

    /** Effet retenu : [FX_PUPILS], [FX_GLASSES] ou [FX_POSTIT]. */
    var effect: Int
        get() = if (postitEnabled) FX_POSTIT else if (glassesEnabled) FX_GLASSES else FX_PUPILS
        set(v) {
            // Both flags are written, so after this setter at most one is true, and FX_PUPILS (or
            // any other value) clears both. If both flags are set directly, the getter gives the
            // post-it priority.
            glassesEnabled = v == FX_GLASSES
            postitEnabled = v == FX_POSTIT
        }

    /**
     * When true, the effect getter reports FX_POSTIT whatever glassesEnabled holds.
     */
    var postitEnabled: Boolean
        get() = sp.getBoolean("postit", false)
        set(v) = sp.edit().putBoolean("postit", v).apply()

    /** Un effet retardé (lunettes ou post-it) est actif. */
    val delayedEffect: Boolean get() = glassesEnabled || postitEnabled

    // ── Lunettes ──
    var glassesDelaySec: Int
        get() = sp.getInt("glassesDelay17", 8).coerceIn(5, 30)
        set(v) = sp.edit().putInt("glassesDelay17", v.coerceIn(5, 30)).apply()

    /**
     * Kept within 1..10 on both read and write. A stored 0 reads back as 1.
     */
    var glassesFadeSec: Int
        get() = sp.getInt("glassesFade", 3).coerceIn(1, 10)
        set(v) = sp.edit().putInt("glassesFade", v.coerceIn(1, 10)).apply()

    /**
     * The stored key is "reflectIntensity". Values are kept within 10..60 on both read and write,
     * so 5 is stored as 10.
     */
    var glassesIntensity: Int
        get() = sp.getInt("reflectIntensity", 30).coerceIn(10, 60)
        set(v) = sp.edit().putInt("reflectIntensity", v.coerceIn(10, 60)).apply()

    /**
     * Kept within 40..95 on both read and write, with a default of 70.
     */
    var glassesCardSize: Int
        get() = sp.getInt("glassesCard", 70).coerceIn(40, 95)
        set(v) = sp.edit().putInt("glassesCard", v.coerceIn(40, 95)).apply()

    /** Où afficher ([GLASSES_VIEWER], [GLASSES_GALLERY], [GLASSES_FULL]). Défaut galerie. */
    var glassesWhere: Int
        get() = sp.getInt("glassesWhere", GLASSES_GALLERY)
        set(v) = sp.edit().putInt("glassesWhere", v).apply()

    /** Contenu ([GLASSES_VALUE_SUIT] ou [GLASSES_NUMBER_NAME]). */
    var glassesContent: Int
        get() = sp.getInt("glassesContent", GLASSES_VALUE_SUIT)
        set(v) = sp.edit().putInt("glassesContent", v).apply()

    var glassesInvert: Boolean
        get() = sp.getBoolean("glassesInvert", false)
        set(v) = sp.edit().putBoolean("glassesInvert", v).apply()

    /**
     * The stored key is "glassesPupils".
     */
    var glassesAlsoPupils: Boolean
        get() = sp.getBoolean("glassesPupils", false)
        set(v) = sp.edit().putBoolean("glassesPupils", v).apply()

    var permsIntroSeen: Boolean
        get() = sp.getBoolean("permsIntroSeen", false)
        set(v) = sp.edit().putBoolean("permsIntroSeen", v).apply()

    var welcomeSeen: Boolean
        get() = sp.getBoolean("welcomeSeen", false)
        set(v) = sp.edit().putBoolean("welcomeSeen", v).apply()

    // ── Ordre des couleurs : [suitOrder] fait foi, [americanSuits] sert de repli ──
    var americanSuits: Boolean
        get() = sp.getBoolean("americanSuits", false)
        set(v) = sp.edit().putBoolean("americanSuits", v).apply()

    /** L'ordre effectif des couleurs. Défaut = repli sur [americanSuits]. */
    var suitOrder: IntArray
        get() {
            // Every non-digit character is dropped before validation, so "1,2,3,4" reads as [1, 2,
            // 3, 4]. A string that fails Card.validOrder yields null and falls through to the
            // americanSuits fallback.
            val parsed = sp.getString("suitOrder", null)
                ?.mapNotNull { it.digitToIntOrNull() }
                ?.toIntArray()
                ?.takeIf(Card::validOrder)
            if (parsed != null) return parsed
            // Returns copies so that a caller changing the returned array cannot alter
            // Card.AMERICAN or Card.FRENCH.
            return if (americanSuits) Card.AMERICAN.copyOf() else Card.FRENCH.copyOf()
        }
        set(v) {
            // An invalid order is ignored silently, and both stored values are left unchanged.
            if (!Card.validOrder(v)) return
            // suitOrder and americanSuits are written in one edit. americanSuits is true only for
            // an exact match with Card.AMERICAN, so it stays a correct fallback if suitOrder later
            // fails to parse.
            sp.edit()
                .putString("suitOrder", v.joinToString(""))
                .putBoolean("americanSuits", v.contentEquals(Card.AMERICAN))
                .apply()
        }

    var testAdb: Boolean
        get() = sp.getBoolean("testAdb", false)
        set(v) = sp.edit().putBoolean("testAdb", v).apply()

    var glassesDebug: Boolean
        get() = sp.getBoolean("glassesDebug", false)
        set(v) = sp.edit().putBoolean("glassesDebug", v).apply()

    /** Migrations uniques des anciennes installations (réglages abandonnés, fichiers obsolètes). */
    fun migrate(ctx: Context) {
        // This block and migr127 both reset bookFont to -1. The newer flag is checked first, but
        // each block still runs on its own flag.
        if (!sp.getBoolean("migr128", false)) {
            sp.edit().putBoolean("migr128", true).putInt("bookFont", -1).apply()
        }
        if (!sp.getBoolean("migr127", false)) {
            // The done flag goes into the same editor as the changes, so the flag and its changes
            // are committed together.
            val editor = sp.edit().putBoolean("migr127", true)
                .putBoolean("bookHighlight", true).putInt("bookFont", -1)
            // Modèle de livre introuvable : repli sur le premier modèle disponible.
            if (BookModels.get(ctx, sp.getString("bookModel", "") ?: "") == null) {
                // If the model list is empty this stores "", and the bookModel getter returns
                // that.
                editor.putString("bookModel", BookModels.list(ctx).firstOrNull()?.id ?: "")
            }
            // The bookModel check reads the current stored value, so a model that still exists is
            // left as it is.
            editor.apply()
        }
        if (!sp.getBoolean("migr125", false)) {
            val editor = sp.edit()
            // Reads go through sp, which still holds the old values until apply() below. That is
            // why duoSuitWords, revealMode and gestureInject can be read here even though the same
            // edit removes them.
            if (sp.getBoolean("duoSuitWords", false)) {
                editor.putBoolean("glassesSuitWords", true)
            }
            if (sp.contains("revealMode")) {
                // The fallback value is never used because of the contains() check above. A stored
                // 1 gives revealEffect false, and any other value gives true.
                editor.putBoolean("revealEffect", sp.getInt("revealMode", 2) != 1)
            }
            for (key in listOf("ring", "ringDelay", "ringFade", "ringWords",
                    "ringNotify", "ringThinShort", "ringFont", "diagRing", "inputMode", "gestureSens", "gestureHoldMs",
                    "gestureTapBuzz", "duo", "duoInvert", "duoSuitWords", "duoWordWhole", "revealMode",
                    "docBeforeFirst", "docNeutralWord")) {
                // Removing a key that does not exist is a no-op, so this list is safe to run on
                // any install.
                editor.remove(key)
            }
            // A stored gestureInject of true carries over to testAdb before the key is removed.
            if (sp.getBoolean("gestureInject", false)) {
                editor.putBoolean("testAdb", true)
            }
            // The flag goes into the same edit as the removals, so they are committed together.
            editor.remove("gestureInject").putBoolean("migr125", true).apply()
        }
        // Each migration block is guarded by its own flag and runs at most once per install. This
        // early return only skips the last block, so any new migration must go above it or it will
        // never run on installs that already passed migr119.
        if (sp.getBoolean("migr119", false)) return
        val editor = sp.edit()
        // An install that had the old "man" effect on comes out with glasses off.
        if (sp.getBoolean("man", false)) {
            editor.putBoolean("glasses", false)
        }
        // These keys are removed whether or not "man" was ever true.
        for (key in listOf("man", "manDelay", "manCharacter", "manOpacity")) {
            editor.remove(key)
        }
        // The preference changes are applied before the file cleanup, so the flag is stored even
        // if the deletion throws.
        editor.putBoolean("migr119", true).apply()
        // The migr119 flag is already stored by this point, so if the folder cannot be deleted the
        // cleanup is not tried again.
        try {
            File(ctx.filesDir, "personnages").deleteRecursively()
        } catch (e: Exception) {
        }
    }

    // ── Ancienne version (anneau gravé, gestes) : migr125 efface leurs clés, ces réglages
    //    gardent donc leurs valeurs par défaut. ──
    val ringWords: Boolean get() = false
    val ringThinShort: Boolean get() = false
    val gestureTapBuzz: Boolean get() = true
    /** Décodeur de gestes : réglages par défaut ; en mode mot, valeur directe jusqu'au nombre de mots. */
    val gestureConfig: GestureDecoder.Config
        get() = if (wordMode) GestureDecoder.Config(wordMode = true, maxValue = Card.MAX_WORDS) else GestureDecoder.Config()

    companion object {
        /**
         * These numbers are stored as is in preferences (mode, printer, vanishEffect, glassesWhere
         * and so on). Changing a value changes what existing installs read back.
         */
        const val EFFECT_FADE = 0
        /**
         * EFFECT_DISSOLVE is the default vanishEffect.
         */
        const val EFFECT_DISSOLVE = 1
        const val EFFECT_NONE = 2

        const val FX_PUPILS = 0
        const val FX_GLASSES = 1
        const val FX_POSTIT = 2

        const val GLASSES_VIEWER = 0
        /**
         * GLASSES_GALLERY is the default for glassesWhere.
         */
        const val GLASSES_GALLERY = 1
        const val GLASSES_FULL = 2

        const val GLASSES_VALUE_SUIT = 0
        const val GLASSES_NUMBER_NAME = 1

        /**
         * MODE_ARMED is also the default when "mode" has never been stored.
         */
        const val MODE_ARMED = 0
        const val MODE_SYSTEM_CAMERA = 1
        const val MODE_IN_APP = 2

        const val PRINTER_SPROCKET = 0
        const val PRINTER_ANDROID = 1
        /**
         * PRINTER_IPP is the default printer when none has been stored.
         */
        const val PRINTER_IPP = 2
        const val PRINTER_POCKET = 3

        const val REVEAL_PHOTO = 0
        const val REVEAL_DOCS = 1
        const val REVEAL_BOTH = 2

        /** Délais de disparition proposés, en secondes (-1 = jamais). */
        val VANISH_DELAYS = intArrayOf(10, 30, 60, 120, 300, 600, -1)

        /** Libellé d'un délai en secondes : « Jamais », « N s » ou « N min ». */
        fun delayLabel(s: Int): String = if (s < 0) "Jamais" else if (s < 60) "$s s" else "${s / 60} min"
    }
}
