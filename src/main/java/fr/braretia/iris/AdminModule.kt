/*
 * Builds the hidden-module section of the admin screen. A master switch shows or hides two
 * vertical containers: one for the link (Bluetooth or Wi-Fi address, search, test send, stop,
 * status line) and one for the signal settings (code, content, timings, outputs, Wi-Fi network
 * names). Each control stores its preference through a setter object, and the setters that change
 * the pulse signal also receive the example TextView. The companion helpers redraw the host,
 * status, example, suit box and network-name preview from prefs. The refresh action registered at
 * the end keeps the example, suit box and name preview in step with prefs.
 */
package fr.braretia.iris

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Module caché : liaison (Bluetooth ou Wi-Fi), signal, noms de réseaux, essai.

/** Demande des autorisations Bluetooth (réponse sans suite : l'essai se relance à la main). */
private const val REQ_BLE = 90

/** Module caché : la carte tirée part vers le connecteur (vibreur, LED, bip, écran, noms de réseaux). */
internal fun AdminActivity.buildModule(root: LinearLayout) {
    val card = section(root, "Module caché",
        "M12,11c-1.1,0 -2,0.9 -2,2 0,0.74 0.4,1.38 1,1.72v0.28c0,0.55 0.45,1 1,1s1,-0.45 1,-1v-0.28c0.6,-0.35 1,-0.98 1,-1.72 0,-1.1 -0.9,-2 -2,-2zM18,13c0,-3.31 -2.69,-6 -6,-6s-6,2.69 -6,6c0,2.22 1.21,4.15 3,5.19l1,-1.74c-1.19,-0.7 -2,-1.97 -2,-3.45 0,-2.21 1.79,-4 4,-4s4,1.79 4,4c0,1.48 -0.81,2.75 -2,3.45l1,1.74c1.79,-1.04 3,-2.97 3,-5.19zM12,3C6.48,3 2,7.48 2,13c0,3.7 2.01,6.92 4.99,8.65l1,-1.73C5.61,18.53 4,15.96 4,13c0,-4.42 3.58,-8 8,-8s8,3.58 8,8c0,2.96 -1.61,5.53 -4,6.92l1,1.73c2.99,-1.73 5,-4.95 5,-8.65 0,-5.52 -4.48,-10 -10,-10z",
        "Module caché : la carte tirée part vers le connecteur, en Bluetooth ou en Wi-Fi.")
    // Box and signal share this starting visibility, so both open or close together with the
    // stored enabled flag.
    val on = if (prefs.moduleEnabled) View.VISIBLE else View.GONE
    // box : liaison et essai ; signal (moreRef) : le reste, qui suit la visibilité de box.
    val box = vbox(on)
    val signal = vbox(on)
    // The enabled listener receives signal wrapped in this Ref.ObjectRef, next to box, rather than
    // as a plain view.
    val moreRef = Ref.ObjectRef<View?>()
    moreRef.element = signal
    // The switch row is added to card before box and signal, so it sits above both containers.
    switchRow(card, "Envoyer la carte au module", prefs.moduleEnabled, BuildModuleEnabledListener(this, box, moreRef))
    card.addView(box)
    card.addView(signal)

    // ── Liaison ──
    val wifiBox = vbox(if (prefs.moduleLink == Module.LINK_WIFI) View.VISIBLE else View.GONE)
    // prefs.moduleLink is used directly as the selected index, so the two labels must stay in the
    // order of the stored link values; the listener gets wifiBox to show or hide it.
    spinnerRow(box, "Liaison", listOf("Bluetooth", "Wi-Fi"), prefs.moduleLink, BuildModuleLinkListener(this, wifiBox))
    box.addView(wifiBox)
    // One status line is shared by search, test send and stop. It starts hidden and is only added
    // after the buttons, at the end of box; buildModuleStatus makes it visible.
    val status = TextView(this).apply { textSize = 14f; visibility = View.GONE; setPadding(0, px(8), 0, 0) }
    label(wifiBox, "Adresse du connecteur (toucher pour changer)")
    val host = TextView(this).apply { textSize = 16f; setTextColor(Ui.GOLD); setPadding(0, px(4), 0, px(4)) }
    host.setOnClickListener { EditModuleHost(wifiBox, this, host)() }
    wifiBox.addView(host)
    // The host text is filled from prefs.moduleHost here, once, when the section is built.
    AdminActivity.buildModuleRefreshHost(host, this)
    button(wifiBox, "Rechercher le connecteur", action = BuildModuleSearchAction(status, this, host))
    button(box, "Envoyer un essai", primary = true, action = ModuleSendAction(this, box, status))
    button(box, "Arrêter", action = ModuleStopAction(this, status))
    box.addView(status)

    // ── Signal ──
    val example = TextView(this).apply { textSize = 14f; setTextColor(Ui.SUB); setPadding(0, px(8), 0, px(4)) }
    // The starting state is always visible; buildModuleRefreshSuitBox sets the real visibility
    // from the stored content.
    val suitBox = vbox(View.VISIBLE)
    spinnerRow(signal, "Code", listOf("Impulsions courtes seulement", "Une longue vaut 5", "Une longue vaut 10"),
        prefs.moduleCode, ModuleCodeSetter(this, example))
    val content = ModuleContentSetter(this, example)
    // The content is stored first and the suit box is refreshed after, because the refresh reads
    // prefs.moduleContent back.
    spinnerRow(signal, "Contenu", listOf("Valeur et couleur", "Valeur seulement", "Couleur seulement"), prefs.moduleContent) {
        content(it); AdminActivity.buildModuleRefreshSuitBox(suitBox, this)
    }
    switchRow(suitBox, "Couleur d'abord", prefs.moduleSuitFirst, ModuleSuitFirstSetter(this, example))
    signal.addView(suitBox)
    signal.addView(example)
    // times is lateinit so the builder lambda can name the layout that fold returns and add its
    // sliders into it.
    lateinit var times: LinearLayout
    times = fold(signal, 40, "Durées et répétitions") {
        unitSlider(times, "Impulsion courte", 50, 500, prefs.moduleShortMs, " ms", ModuleShortMsSetter(this, example))
        unitSlider(times, "Impulsion longue", 300, 1500, prefs.moduleLongMs, " ms", ModuleLongMsSetter(this, example))
        unitSlider(times, "Silence entre impulsions", 100, 1000, prefs.moduleGapMs, " ms", ModuleGapMsSetter(this, example))
        unitSlider(times, "Silence entre deux nombres", 500, 4000, prefs.moduleGroupGapMs, " ms", ModuleGroupGapMsSetter(this, example))
        unitSlider(times, "Répétitions", 1, 3, prefs.moduleRepeat, " ×", ModuleRepeatSetter(this, example))
        // Only the delay setter gets no example, and buildModuleRefreshExample computes the signal
        // duration without reading the delay.
        unitSlider(times, "Délai avant le signal", 0, 60, prefs.moduleDelaySec, " s", ModuleDelaySetter(this))
    }

    // ── Sorties ──
    label(signal, "Sorties du connecteur")
    // Each output is one bit of prefs.moduleOutputs; a box starts ticked when its bit is set, and
    // its setter receives that bit.
    for ((bit, name) in listOf(ModuleSignal.OUT_VIBRATE to "Vibreur", ModuleSignal.OUT_LED to "LED",
            ModuleSignal.OUT_BEEP to "Bip", ModuleSignal.OUT_SCREEN to "Écran"))
        checkRow(signal, name, prefs.moduleOutputs and bit != 0, ModuleOutputSetter(this, bit))
    checkRow(signal, "Envoyer les impulsions", prefs.modulePulses, ModulePulsesSetter(this))

    // ── Noms de réseaux Wi-Fi ──
    val ssidBox = vbox(if (prefs.moduleSsid) View.VISIBLE else View.GONE)
    switchRow(signal, "Montrer la carte en noms de réseaux Wi-Fi", prefs.moduleSsid, ModuleSsidToggle(this, ssidBox))
    signal.addView(ssidBox)
    val ssidPrev = TextView(this).apply { textSize = 14f; setTextColor(Ui.SUB); setPadding(0, px(4), 0, px(4)) }
    label(ssidBox, "Noms (un par ligne, 8 au plus) : {CARTE}, {COURT}, {VALEUR}, {COULEUR}")
    // The stored names are shown one per line; SsidWatcher gets ssidPrev so the preview follows
    // the typing.
    ssidBox.addView(EditText(this).apply {
        setText(prefs.moduleSsids.joinToString("\n"))
        setTextColor(Ui.TEXT)
        minLines = 3
        addTextChangedListener(SsidWatcher(this@buildModule, ssidPrev))
    })
    ssidBox.addView(ssidPrev)
    unitSlider(ssidBox, "Durée des noms", 0, 900, prefs.moduleSsidSec, " s", ModuleSsidSecSetter(this))
    spinnerRow(ssidBox, "Antenne", listOf("Antenne 0", "Antenne 1", "Antenne 2"), prefs.moduleAntenna, ModuleAntennaSetter(this))

    // The refresh action receives the example, the suit box and the name preview.
    onRefresh(ModuleRefreshAction(this, example, suitBox, ssidPrev))
}

/**
 * Vertical container helper whose starting visibility is given by the caller.
 */
private fun AdminActivity.vbox(visibility: Int) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    this.visibility = visibility
}

/** Case à cocher (sorties du connecteur). */
private fun AdminActivity.checkRow(parent: LinearLayout, text: String, initial: Boolean, onChange: (Boolean) -> Unit) =
    CheckBox(this).apply {
        this.text = Tr.s(text)
        textSize = 15f
        setTextColor(Ui.TEXT)
        isChecked = initial
        // The listener drops the button argument and forwards only the checked state.
        setOnCheckedChangeListener { _, c -> onChange(c) }
        parent.addView(this)
    }

/** Demande les autorisations Bluetooth, seulement si le module est actif, en Bluetooth, et qu'elles manquent. */
fun AdminActivity.Companion.buildModuleAskBle(activity: AdminActivity) {
    val p = activity.prefs
    // Permissions are requested only when all three hold: module enabled, link set to Bluetooth,
    // and permissions still missing.
    if (p.moduleEnabled && p.moduleLink == Module.LINK_BLE && !ModuleBle.hasPermissions(activity))
        activity.requestPermissions(ModuleBle.permissions(), REQ_BLE)
}

/** Ligne d'état de l'essai : verte si tout va bien, rouge sinon (appelée sur le fil UI). */
fun AdminActivity.Companion.buildModuleStatus(st: TextView, ok: Boolean, msg: String) {
    st.text = msg
    st.setTextColor(if (ok) Ui.OK else Ui.ERR)
    st.visibility = View.VISIBLE
}

fun AdminActivity.Companion.buildModuleRefreshHost(host: TextView, activity: AdminActivity) {
    host.text = activity.prefs.moduleHost
}

/** L'exemple : la carte de démonstration en impulsions (● court, ▬ long) et la durée du signal. */
fun AdminActivity.Companion.buildModuleRefreshExample(activity: AdminActivity, example: TextView) {
    val p = activity.prefs
    val c = activity.demoCard()
    val s = p.moduleSettings
    // The duration and the description use the same card, suit order and settings, so the text and
    // the time agree.
    val ms = ModuleSignal.duration(ModuleSignal.sequence(c, p.suitOrder, s))
    // Milliseconds are shown as seconds with two decimals in the default locale, e.g. 3450 ms
    // gives 3.45 or 3,45.
    example.text = Tr.s("Exemple, {} :").replace("{}", c.words) + "\n" + ModuleSignal.describe(c, p.suitOrder, s) +
        "\n" + Tr.s("Durée du signal : {} s").replace("{}", "%.2f".format(ms / 1000.0))
}

/** « Couleur d'abord » n'a de sens que si la valeur et la couleur partent toutes deux. */
fun AdminActivity.Companion.buildModuleRefreshSuitBox(suitBox: LinearLayout, activity: AdminActivity) {
    suitBox.visibility = if (activity.prefs.moduleContent == ModuleSignal.SEND_BOTH) View.VISIBLE else View.GONE
}

fun AdminActivity.Companion.buildModuleRefreshSsid(activity: AdminActivity, ssidPrev: TextView) {
    // Each network name is built from the demo card and the stored templates, then labelled by
    // SsidLabel, one per line.
    ssidPrev.text = ModuleSignal.ssidNames(activity.demoCard(), activity.prefs.moduleSsids)
        .joinToString("\n", transform = SsidLabel)
}
