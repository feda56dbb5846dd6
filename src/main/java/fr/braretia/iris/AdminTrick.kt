package fr.braretia.iris

import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

// Réglages du tour : la liste de mots, la carte forcée, les documents et les notes posées sur
// l'écran d'accueil.

/** Mots montrés d'emblée ; les suivants viennent avec « voir plus ». */
private const val WORDS_SHOWN = 8

private fun AdminActivity.column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

/** Mots : la liste des 26 mots au plus, que le code d'un mot désigne par son numéro. */
internal fun AdminActivity.buildWords(wordBox: LinearLayout) {
    val card = section(wordBox, "Mots",
        "M2.5,4v3h5v12h3V7h5V4H2.5zM21.5,9h-9v3h3v7h3v-7h3V9z",
        "Mots : la liste que le spectateur choisit ; le code d'un mot commence par son numéro.")
    card.addView(Ui.hint(this, "Code d'un mot : son numéro sur deux chiffres, puis deux chiffres au hasard (0371 = mot 03)."))
    val rows = column()
    card.addView(rows)
    AdminActivity.rebuildWords(rows, this, card)
    button(card, "Ajouter un mot", action = AddWordAction(this, rows, card))
    button(card, "Remettre les 26 mots proposés", action = ResetWordsAction(this, rows, card))
}

/** Refait les lignes des mots : numéro, mot modifiable, ▲ ▼ ✕. */
internal fun AdminActivity.Companion.rebuildWords(rows: LinearLayout, activity: AdminActivity, sectionCard: LinearLayout) {
    rows.removeAllViews()
    val words = activity.prefs.words
    rows.addView(TextView(activity).apply {
        text = "${words.size} / ${Card.MAX_WORDS}"
        textSize = 13f
        setTextColor(Ui.SUB)
    })
    for (i in 0 until minOf(words.size, WORDS_SHOWN)) wordRow(rows, activity, sectionCard, rows, i, words[i])
    if (words.size > WORDS_SHOWN) {
        // Les suivants se construisent au premier « voir plus » (d'emblée si le repli est resté ouvert).
        val tail = activity.column()
        activity.moreRows(rows, 10, WORDS_SHOWN,
            Tr.s("Voir les {} autres mots").replace("{}", "${words.size - WORDS_SHOWN}")) {
            val now = activity.prefs.words
            for (i in WORDS_SHOWN until now.size) wordRow(tail, activity, sectionCard, rows, i, now[i])
        }
        rows.addView(tail)
    }
}

private fun wordRow(parent: LinearLayout, activity: AdminActivity, sectionCard: LinearLayout, rows: LinearLayout, i: Int, word: String) {
    val row = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    row.addView(TextView(activity).apply {
        text = String.format("%02d", i + 1)
        textSize = 15f
        setTextColor(Ui.SUB)
    }, LinearLayout.LayoutParams(activity.px(32), -2))
    row.addView(EditText(activity).apply {
        setText(word)
        isSingleLine = true
        setTextColor(Ui.TEXT)
        addTextChangedListener(WordTextWatcher(activity, i))
        // En quittant le champ, le reste de l'écran (mot forcé…) suit le mot modifié.
        setOnFocusChangeListener { _, has -> if (!has) activity.refreshAll() }
    }, LinearLayout.LayoutParams(0, -2, 1f))
    for ((glyph, action) in listOf("▲" to MoveWordUpAction(activity, i),
            "▼" to MoveWordDownAction(activity, i), "✕" to RemoveWordAction(activity, i))) {
        row.addView(TextView(activity).apply {
            text = glyph
            textSize = 17f
            setTextColor(Ui.GOLD)
            setPadding(activity.px(10), activity.px(8), activity.px(10), activity.px(8))
            // Ces actions ne refont rien d'elles-mêmes : la liste et l'écran suivent ici.
            setOnClickListener {
                action()
                AdminActivity.rebuildWords(rows, activity, sectionCard)
                activity.refreshAll()
            }
        })
    }
    parent.addView(row)
}

/** Les 26 numéros du mot forcé, chacun avec son mot (rien pour un numéro sans mot). */
private fun wordEntries(words: List<String>) =
    (1..Card.MAX_WORDS).map { String.format("%02d %s", it, words.getOrNull(it - 1) ?: "").trimEnd() }

/** Le tour : la carte (ou le mot, ou le symbole) forcée, puis les documents. */
internal fun AdminActivity.buildTour(root: LinearLayout) {
    val card = section(root, "Carte forcée",
        "M19,3H5c-1.1,0 -2,0.9 -2,2v14c0,1.1 0.9,2 2,2h14c1.1,0 2,-0.9 2,-2V5c0,-1.1 -0.9,-2 -2,-2zM12,17l-4,-5 4,-5 4,5 -4,5z",
        "Carte forcée : ce que donne toujours le code 6789, quel que soit le choix du spectateur.")
    val forcedLabel = TextView(this).apply {
        textSize = 16f
        setTextColor(Ui.GOLD)
        setPadding(0, px(6), 0, px(2))
    }
    card.addView(forcedLabel)
    card.addView(Ui.hint(this, Tr.s("Taper {} sur le clavier donne toujours ce choix.").replace("{}", Card.FORCE_CODE)))
    val cardBox = column()
    val espSel = column()
    val wordSel = column()
    card.addView(cardBox)
    card.addView(espSel)
    card.addView(wordSel)
    spinnerRow(cardBox, "Couleur", listOf("♠ Pique", "♥ Cœur", "♣ Trèfle", "♦ Carreau"), prefs.forcedSuit - 1,
        BuildTourForcedSuit(this, espSel, forcedLabel, cardBox, wordSel))
    spinnerRow(cardBox, "Valeur", Card.SHORT.toList(), prefs.forcedValue - 1,
        BuildTourForcedValue(this, espSel, forcedLabel, cardBox, wordSel))
    spinnerRow(espSel, "Symbole", Card.ESP_GLYPHS.indices.map { Card.ESP_GLYPHS[it] + "  " + Card.ESP_NAMES[it] },
        prefs.forcedEsp - 1, BuildTourForcedEsp(this, espSel, forcedLabel, cardBox, wordSel))
    spinnerRow(wordSel, "Mot", wordEntries(prefs.words), prefs.forcedWord - 1, BuildTourForcedWord(this, forcedLabel))
    onRefresh(BuildTourRefresh(espSel, this, forcedLabel, cardBox, wordSel))

    val docs = section(root, "Documents",
        "M14,2H6c-1.1,0 -1.99,0.9 -1.99,2L4,20c0,1.1 0.89,2 1.99,2H18c1.1,0 2,-0.9 2,-2V8l-6,-6zM16,18H8v-2h8v2zM16,14H8v-2h8v2zM13,9V3.5L18.5,9H13z",
        "Documents : quatre notes où le mot choisi prend la place de {MOT}.")
    docs.addView(Ui.hint(this, "Écrivez {MOT} là où le mot choisi doit apparaître."))
    val docsBox = column()
    docs.addView(docsBox)
    AdminActivity.rebuildDocs(docsBox, this, docs)
    button(docs, "Remettre les textes proposés", action = ResetDocsAction(this, docsBox, docs))
}

/** Montre le sélecteur du mode en cours et dit ce que donne le code de force. */
internal fun AdminActivity.Companion.refreshForced(espSel: LinearLayout, activity: AdminActivity, forcedLabel: TextView,
                                                   cardBox: LinearLayout, wordSel: LinearLayout) {
    val p = activity.prefs
    espSel.visibility = if (p.espMode) View.VISIBLE else View.GONE
    wordSel.visibility = if (p.wordMode) View.VISIBLE else View.GONE
    cardBox.visibility = if (p.espMode || p.wordMode) View.GONE else View.VISIBLE
    // Les mots ont pu changer : la liste du mot forcé suit, à la même position.
    val sp = (0 until wordSel.childCount).map { wordSel.getChildAt(it) }.filterIsInstance<Spinner>().firstOrNull()
    val entries = wordEntries(p.words)
    if (sp != null && (0 until sp.adapter.count).map { sp.adapter.getItem(it) } != entries) {
        sp.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, entries)
        sp.setSelection(p.forcedWord - 1, false)
    }
    val f = p.forced
    forcedLabel.text = when {
        p.espMode -> Tr.s("Symbole forcé : ") + (f.word ?: "") + "  " + f.words
        p.wordMode -> Tr.s("Mot forcé : ") + (f.word ?: "") + String.format("  (n° %02d)", f.value)
        else -> Tr.s("Carte forcée : ") + f.words + "  (" + f.shortName + ")"
    }
}

/** Refait les quatre documents : titre, texte, alerte sans {MOT}, bouton « Voir ». */
internal fun AdminActivity.Companion.rebuildDocs(docsBox: LinearLayout, activity: AdminActivity, sectionCard: LinearLayout) {
    docsBox.removeAllViews()
    activity.prefs.docs.forEachIndexed { i, d ->
        val row = activity.column()
        docsBox.addView(row)
        activity.label(row, Tr.s("Document {}").replace("{}", "${i + 1}"))
        val title = BuildTourDocTitle(activity, i)
        activity.fieldRow(row, "", d.title, false) {
            title(it)
            // Le titre est l'étiquette des notes posées sur l'écran d'accueil.
            NoteWidget.updateAll(activity)
        }.hint = Tr.s("Titre")
        val warn = TextView(activity).apply {
            text = Tr.s("Pas de {MOT} : le mot choisi n'apparaîtra pas dans ce document.")
            textSize = 13f
            setTextColor(Ui.GOLD)
            visibility = if (Docs.count(d.text) == 0) View.VISIBLE else View.GONE
        }
        val body = BuildTourDocBody(activity, i)
        activity.fieldRow(row, "", d.text, true) {
            body(it)
            warn.visibility = if (Docs.count(it) == 0) View.VISIBLE else View.GONE
        }
        row.addView(warn)
        activity.button(row, "Voir", action = BuildTourOpenNote(activity, row, i))
    }
    // Titres remis ou changés : les notes posées suivent.
    NoteWidget.updateAll(activity)
}

/** Notes : antidatage, fichiers .txt, et les notes ou leur dossier posés sur l'écran d'accueil. */
internal fun AdminActivity.buildNotes(root: LinearLayout) {
    val card = section(root, "Notes",
        "M10,20v-6h4v6h5v-8h3L12,3 2,12h3v8z",
        "Notes : posez les documents sur l'écran d'accueil, comme de vraies notes.")
    button(card, "Poser les notes sur l'écran d'accueil", primary = true, action = PinNotesAction(card, this))
    label(card, "Nom du dossier")
    card.addView(EditText(this).apply {
        setText(prefs.docFolderName)
        isSingleLine = true
        setTextColor(Ui.TEXT)
        addTextChangedListener(DocFolderNameWatcher(this@buildNotes))
        // Après l'enregistrement du nom : les dossiers posés prennent le nouveau nom.
        addTextChangedListener(FieldTextWatcher { NoteFolderWidget.updateAll(context) })
    })
    button(card, "Poser le dossier", action = PinFolderAction(card))
    val hours = column().apply { visibility = if (prefs.docPredate) View.VISIBLE else View.GONE }
    switchRow(card, "Antidater les notes", prefs.docPredate, DocPredateListener(this, hours))
    card.addView(hours)
    unitSlider(hours, "Heures en arrière", 1, 96, prefs.docPredateHours, " h", DocPredateHoursListener(this))
    switchRow(card, "Écrire aussi des .txt dans Documents", prefs.docFiles, DocFilesListener(this))
    button(card, "Vider les notes", action = ClearNotesAction(this, card))
    // Le lanceur confirme chaque note (l'écran passe en pause) ; au retour, la suivante.
    onRefresh { if (pinQueue.isNotEmpty()) pinNext() }
}

/** Pose la prochaine note de [AdminActivity.pinQueue] : en widget, sinon en raccourci. */
internal fun AdminActivity.pinNext() {
    if (pinQueue.isEmpty()) return
    val i = pinQueue.removeAt(0)
    val ok = if (NoteWidget.supported(this)) NoteWidget.pin(this, i) else NoteActivity.pin(this, i)
    if (!ok) {
        pinQueue.clear()
        Toast.makeText(this, Tr.s("L'écran d'accueil a refusé la note."), Toast.LENGTH_LONG).show()
    }
}
