package fr.braretia.iris

import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.ceil
import kotlin.math.roundToInt

// Réglages de l'impression (imprimante réseau IPP, imprimante de poche, déclenchement,
// disparition) et carte du pied de page (coordonnées du magicien imprimées sous la photo).

/** Code de requête des autorisations de l'imprimante de poche. */
internal const val REQ_POCKET = 80


/** Impression : la photo marquée part à l'imprimante choisie. */
internal fun AdminActivity.buildPrint(root: LinearLayout) {
    val card = section(root, "Impression",
        "M19,8H5c-1.66,0 -3,1.34 -3,3v6h4v4h12v-4h4v-6c0,-1.66 -1.34,-3 -3,-3zM16,19H8v-5h8v5zM19,12c-0.55,0 -1,-0.45 -1,-1s0.45,-1 1,-1 1,0.45 1,1 -0.45,1 -1,1zM18,3H6v4h12V3z",
        "Impression : l'imprimante de la photo marquée, le moment où elle part et son effacement.")
    val head = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    card.addView(head)
    val printBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    card.addView(printBox)

    // Imprimante : la position dans la liste donne le code enregistré.
    val order = intArrayOf(Prefs.PRINTER_IPP, Prefs.PRINTER_POCKET, Prefs.PRINTER_SPROCKET, Prefs.PRINTER_ANDROID)
    val ippBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val pocketBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    spinnerRow(printBox, "Imprimante", listOf(
        "Imprimante réseau (IPP, Wi-Fi)", "Imprimante de poche (appli de la marque)",
        "HP Sprocket", "Impression Android"), order.indexOf(prefs.printer).coerceAtLeast(0),
        PrinterSetter(this, order, ippBox, pocketBox))
    ippBox.visibility = if (prefs.printer == Prefs.PRINTER_IPP) View.VISIBLE else View.GONE
    pocketBox.visibility = if (prefs.printer == Prefs.PRINTER_POCKET) View.VISIBLE else View.GONE
    printBox.addView(ippBox)
    printBox.addView(pocketBox)

    // Imprimante réseau : choisie par recherche ou par son adresse, vérifiée, page de test.
    val chosen = TextView(this).apply { textSize = 15f; setTextColor(Ui.GOLD); setPadding(0, px(10), 0, 0) }
    val chosenInfo = TextView(this).apply { textSize = 13f; setTextColor(Ui.SUB); setLineSpacing(0f, 1.15f) }
    ippBox.addView(chosen)
    ippBox.addView(chosenInfo)
    refreshChosen(chosen, chosenInfo)
    button(ippBox, "Rechercher sur le réseau", action = PrinterSearchAction(this, chosenInfo, chosen))
    button(ippBox, "Saisir l'adresse", action = PrinterAddressAction(this, chosenInfo, chosen))
    button(ippBox, "Page de test", action = PrintTestPageAction(this, chosenInfo))

    // Imprimante de poche : autorisations, recherche, puis l'appli de la marque.
    val pocketName = TextView(this).apply { textSize = 15f; setTextColor(Ui.GOLD); setPadding(0, px(10), 0, 0) }
    val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    pocketBox.addView(pocketName)
    pocketBox.addView(box)
    onRefresh { refreshPocket(pocketName, box) }
    button(pocketBox, "Rechercher l'imprimante de poche", action = PocketSearchAction(this, pocketName, box))
    permissionResults[REQ_POCKET] = {
        // Quelle que soit la réponse : la recherche trouve seulement moins.
        val after = pocketAfter
        pocketAfter = null
        after?.invoke()
    }

    spinnerRow(printBox, "Déclenchement", listOf("Tout de suite", "Au toucher de la photo",
        "Bouton de volume", "Notification"), prefs.printTrigger, PrintTriggerSetter(this))
    switchRow(printBox, "Effacer la photo après impression", prefs.printVanish, PrintVanishSetter(this))
    lateinit var more: LinearLayout
    more = fold(printBox, 30, "Réglages avancés") {
        percentSlider(more, "Taille du texte imprimé", 50, 300, prefs.printTextScale, PrintTextScaleSetter(this))
        spinnerRow(more, "Délai avant effacement", Prefs.VANISH_DELAYS.map { Prefs.delayLabel(it) },
            Prefs.VANISH_DELAYS.indexOf(prefs.vanishDelaySec), PrintVanishDelaySetter(this))
        spinnerRow(more, "Effet d'effacement", listOf("Fondu", "Dissolution", "Aucun"),
            prefs.vanishEffect, PrintVanishEffectSetter(this))
    }

    val contactCard = buildContact(root)
    switchRow(head, "Imprimer la photo marquée", prefs.printEnabled, PrintEnabledSetter(this, printBox, contactCard))
    printBox.visibility = if (prefs.printEnabled) View.VISIBLE else View.GONE
    contactCard.visibility = printBox.visibility
}

/** Pied de page : les coordonnées imprimées en bas de la photo, avec leur aperçu. */
private fun AdminActivity.buildContact(root: LinearLayout): LinearLayout {
    val card = section(root, "Pied de page",
        "M21,8V7l-3,2 -3,-2v1l3,2 3,-2zM22,3H2C0.9,3 0,3.9 0,5v14c0,1.1 0.9,2 2,2h20c1.1,0 1.99,-0.9 1.99,-2L24,5c0,-1.1 -0.9,-2 -2,-2zM8,6c1.66,0 3,1.34 3,3s-1.34,3 -3,3 -3,-1.34 -3,-3 1.34,-3 3,-3zM14,18H2v-1c0,-2 4,-3.1 6,-3.1s6,1.1 6,3.1v1zM22,12h-8V6h8v6z",
        "Pied de page : vos coordonnées, imprimées en bas de chaque photo.")
    val contactBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    switchRow(card, "Imprimer mes coordonnées", prefs.printFooter, PrintFooterSetter(this, contactBox))
    contactBox.visibility = if (prefs.printFooter) View.VISIBLE else View.GONE
    card.addView(contactBox)

    // L'aperçu de la bande telle qu'elle s'imprime, puis ce qui n'y tient pas.
    val preview = ImageView(this).apply { adjustViewBounds = true; setBackgroundColor(Color.WHITE) }
    contactBox.addView(preview, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(8) })
    val dropped = TextView(this).apply { textSize = 13f; setTextColor(Ui.ERR); setPadding(0, px(4), 0, 0) }
    contactBox.addView(dropped)
    val footerRefresh = Runnable { refreshFooter(preview, dropped) }
    footerRefresh.run()
    contactField(contactBox, "Nom", prefs.contactName, SetContactName(this), footerRefresh)
    contactField(contactBox, "Site Internet", prefs.contactSite, SetContactSite(this), footerRefresh)
    contactField(contactBox, "Téléphone", prefs.contactPhone, SetContactPhone(this), footerRefresh)
    contactField(contactBox, "E-mail", prefs.contactEmail, SetContactEmail(this), footerRefresh)
    contactField(contactBox, "Facebook", prefs.contactFacebook, SetContactFacebook(this), footerRefresh)
    contactField(contactBox, "Instagram", prefs.contactInstagram, SetContactInstagram(this), footerRefresh)
    contactField(contactBox, "TikTok", prefs.contactTiktok, SetContactTiktok(this), footerRefresh)
    contactField(contactBox, "YouTube", prefs.contactYoutube, SetContactYoutube(this), footerRefresh)
    return card
}

/** Dessine le pied de page sur une impression blanche (10 px par mm) et n'en montre que la bande. */
private fun AdminActivity.refreshFooter(preview: ImageView, dropped: TextView) {
    val layout = Footer.layout(prefs.contactFields)
    if (layout.rows == 0) {
        preview.visibility = View.GONE
        dropped.text = ""
        return
    }
    val w = (FooterLayout.PRINT_W_MM * 10).roundToInt()
    val h = (FooterLayout.PRINT_H_MM * 10).roundToInt()
    val page = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
    Footer.draw(page, layout)
    val band = ceil(layout.bandMm * 10).toInt().coerceIn(1, h)
    preview.setImageBitmap(Bitmap.createBitmap(page, 0, h - band, w, band))
    preview.contentDescription = layout.shown.joinToString("\n") { it.text }
    preview.visibility = View.VISIBLE
    // Le nom du type, ou le texte lui-même quand le type n'en a pas (nom, téléphone, TikTok).
    dropped.text = if (layout.dropped.isEmpty()) "" else Tr.s("Ne tient pas sur la photo : ") +
        layout.dropped.joinToString(", ") { FooterItemLabel(it).toString().ifEmpty { it.text } }
}

/** Un champ de la fiche : enregistré à la frappe, l'aperçu suit 250 ms après. */
private fun AdminActivity.contactField(parent: LinearLayout, text: String, initial: String, set: (String) -> Unit, refresh: Runnable) {
    label(parent, text)
    parent.addView(EditText(this).apply {
        setText(initial)
        setTextColor(Ui.TEXT)
        isSingleLine = true
        addTextChangedListener(ContactFieldWatcher(set, this@contactField.handler, refresh))
    })
}

// ── Imprimante réseau (IPP) ──

/** Recherche des imprimantes du réseau (Bonjour) ; un toucher choisit, puis [after]. */
internal fun AdminActivity.searchPrinters(after: () -> Unit) {
    val found = ArrayList<Ipp.Found>()
    val ad = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ArrayList())
    // Le dialogue existe avant la recherche : chaque imprimante trouvée met son titre à jour.
    val dlg = AlertDialog.Builder(this)
        .setTitle(Tr.s("Recherche des imprimantes…"))
        .setAdapter(ad) { _, i ->
            prefs.ippUri = found[i].uri
            prefs.ippName = found[i].name
            after()
        }
        .setNegativeButton(Tr.s("Annuler"), null)
        .create()
    val discovery = Ipp.Discovery(this, SearchPrintersFound(found, ad, dlg))
    dlg.setOnDismissListener { discovery.stop() }
    dlg.show()
    discovery.start()
}

/** Adresse saisie : un hôte ou une IP nus deviennent ipp://hôte:631/ipp/print. */
private fun ippAddress(typed: String): String? {
    val t = typed.trim()
    return when {
        t.isEmpty() -> null
        "://" in t -> t
        '/' in t -> "ipp://$t"
        ':' in t -> "ipp://$t/ipp/print"
        else -> "ipp://$t:631/ipp/print"
    }
}

/** Saisie de l'adresse de l'imprimante, puis [after]. */
internal fun AdminActivity.typeAddress(after: () -> Unit) {
    val field = EditText(this).apply {
        setText(prefs.ippUri ?: "")
        hint = Tr.s("192.168.1.20 ou ipp://…")
        isSingleLine = true
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
    }
    AlertDialog.Builder(this)
        .setTitle(Tr.s("Adresse de l'imprimante"))
        .setView(field)
        .setPositiveButton(Tr.s("OK")) { _, _ ->
            val uri = ippAddress(field.text.toString()) ?: return@setPositiveButton
            prefs.ippUri = uri
            prefs.ippName = null     // l'adresse se nomme elle-même
            after()
        }
        .setNegativeButton(Tr.s("Annuler"), null)
        .show()
}

/** L'imprimante choisie ; ce qu'on en savait ne vaut plus. */
internal fun AdminActivity.refreshChosen(chosen: TextView, info: TextView) {
    chosen.text = prefs.ippName ?: prefs.ippUri ?: Tr.s("Aucune imprimante")
    info.text = ""
    info.setTextColor(Ui.SUB)
}

/** Interroge l'imprimante choisie : modèle, formats, état, papier, ou l'erreur. */
internal fun AdminActivity.checkPrinter(info: TextView) {
    val uri = prefs.ippUri ?: return
    info.text = Tr.s("Vérification…")
    info.setTextColor(Ui.SUB)
    Thread {
        val (ok, text) = try {
            val p = Ipp.query(uri)
            true to listOfNotNull(
                Tr.s("Modèle : ") + p.model.ifEmpty { Tr.s("inconnu") },
                Tr.s("Formats : ") + p.formatsText +
                    (if (p.format == null) "\n" + Tr.s("⚠ Aucun format que l'appli sait envoyer (JPEG, PWG, PDF)") else ""),
                Tr.s("État : ") + Tr.s(when (p.state) { 3 -> "prête"; 4 -> "en cours d'impression"; 5 -> "arrêtée"; else -> "inconnu" }),
                p.media?.let { Tr.s("Papier : ") + it },
            ).joinToString("\n")
        } catch (e: Exception) {
            false to Tr.s("Imprimante injoignable : ") + (e.message ?: e.javaClass.simpleName)
        }
        runOnUiThread {
            info.text = text
            info.setTextColor(if (ok) Ui.OK else Ui.ERR)
        }
    }.start()
}

/** Imprime une page de test sur l'imprimante choisie. */
internal fun AdminActivity.testPage(info: TextView) {
    val uri = prefs.ippUri
    if (uri == null) {
        info.text = Tr.s("Choisissez d'abord une imprimante")
        info.setTextColor(Ui.ERR)
        return
    }
    info.text = Tr.s("Envoi de la page de test…")
    info.setTextColor(Ui.SUB)
    val name = prefs.ippName ?: uri
    Thread {
        val r = Ipp.print(uri, Ipp.testPage(this, name), "Page test")
        runOnUiThread {
            info.text = Tr.s(r.message)
            info.setTextColor(if (r.ok) Ui.OK else Ui.ERR)
        }
    }.start()
}

// ── Imprimante de poche ──

/** Demande les autorisations qui manquent, puis lance [AdminActivity.pocketAfter]. */
internal fun AdminActivity.askPocket() {
    val missing = Pocket.permissions().filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), REQ_POCKET)
    else permissionResults[REQ_POCKET]?.invoke()
}

/** Liste des imprimantes de poche : les jumelées d'abord, puis celles du Wi-Fi Direct. */
internal fun AdminActivity.searchPocket(after: () -> Unit) {
    val found = ArrayList(Pocket.bonded(this))
    val ad = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList(found.map { pocketLabel(it) }))
    var stop: () -> Unit = SearchPocketStop
    AlertDialog.Builder(this)
        .setTitle(Tr.s("Imprimantes de poche"))
        .setAdapter(ad) { _, i ->
            prefs.pocketName = found[i].name
            prefs.pocketBrand = found[i].brand?.key ?: ""
            stop()
            after()
        }
        .setNegativeButton(Tr.s("Annuler"), null)
        .setOnDismissListener { stop() }
        .show()
    stop = Pocket.discoverP2p(this, SearchPocketAdd(found, ad))
}

/** Ajoute une imprimante vue en Wi-Fi Direct, sauf si elle est déjà listée. */
fun AdminActivity.Companion.searchPocketAdd(found: ArrayList<Pocket.Found>, ad: ArrayAdapter<String>, f: Pocket.Found) {
    if (found.any { it.name == f.name }) return
    found.add(f)
    ad.add(pocketLabel(f))
}

private fun pocketLabel(f: Pocket.Found) = "${f.name} (${f.via})" + (f.brand?.let { " — ${it.label}" } ?: "")

/** L'imprimante de poche choisie, et si l'appli de sa marque est là pour imprimer. */
internal fun AdminActivity.refreshPocket(name: TextView, box: LinearLayout) {
    val brand = Pocket.BRANDS.firstOrNull { it.key == prefs.pocketBrand }
    name.text = if (prefs.pocketName.isEmpty()) Tr.s("Aucune imprimante de poche")
        else prefs.pocketName + (brand?.let { " — ${it.label}" } ?: "")
    box.removeAllViews()
    if (prefs.pocketName.isEmpty()) return
    box.addView(Ui.hint(this, if (Pocket.appFor(this, prefs.pocketBrand) != null)
        "L'appli de la marque est installée : la photo s'y ouvre pour l'impression."
        else "Installez l'appli de la marque : sans elle, le choix de l'appli s'ouvre à chaque photo."))
}
