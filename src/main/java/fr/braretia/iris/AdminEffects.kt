package fr.braretia.iris

import android.app.AlertDialog
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.atomic.AtomicInteger

/**
 * Effets : la carte dans les pupilles, dans les lunettes ou sur un post-it. Trois tuiles pour
 * choisir l'effet, un aperçu, les réglages de l'effet choisi et, pour les effets retardés,
 * où et comment la carte apparaît.
 */
internal fun AdminActivity.buildEffects(root: LinearLayout) {
    val sectionCard = section(root, "Effets",
        "M12,4.5C7,4.5 2.73,7.61 1,12c1.73,4.39 6,7.5 11,7.5s9.27,-3.11 11,-7.5c-1.73,-4.39 -6,-7.5 -11,-7.5zM12,17c-2.76,0 -5,-2.24 -5,-5s2.24,-5 5,-5 5,2.24 5,5 -2.24,5 -5,5zM12,9c-1.66,0 -3,1.34 -3,3s1.34,3 3,3 3,-1.34 3,-3 -1.34,-3 -3,-3z",
        "Effets : la carte apparaît dans les pupilles, dans les lunettes ou sur un post-it.")
    val tiles = ArrayList<LinearLayout>()
    val perEffect = HashMap<Int, View>()
    val whereCard = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val hands = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val models = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val big = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }

    // Aperçus dessinés hors du thread de l'interface ; seul le dernier demandé est affiché.
    val asked = AtomicInteger()
    val drawPrev = Runnable {
        val n = asked.incrementAndGet()
        val fx = prefs.effect
        val card = demoCard()
        Thread {
            val small = (0..2).map { EffectPreview.draw(it, card, prefs, px(120), px(60)) }
            val large = EffectPreview.draw(fx, card, prefs, px(320), px(160))
            runOnUiThread {
                if (n == asked.get()) {
                    for ((i, t) in tiles.withIndex()) (t.getChildAt(0) as ImageView).setImageBitmap(small[i])
                    big.setImageBitmap(large)
                }
            }
        }.start()
    }

    val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    for ((fx, name) in listOf("Pupilles", "Lunettes", "Post-it").withIndex()) {
        val t = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(px(4), px(6), px(4), px(6))
            addView(ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }, LinearLayout.LayoutParams(-1, px(48)))
            addView(TextView(context).apply { text = Tr.s(name); textSize = 14f; setTextColor(Ui.TEXT); gravity = Gravity.CENTER })
            setOnClickListener {
                prefs.effect = fx
                AdminActivity.buildEffectsRefreshFx(this@buildEffects, tiles, perEffect, whereCard, handler, drawPrev)
            }
        }
        tiles.add(t)
        row.addView(t, LinearLayout.LayoutParams(0, -2, 1f).apply { if (fx > 0) leftMargin = px(6) })
    }
    sectionCard.addView(row)
    sectionCard.addView(big, LinearLayout.LayoutParams(-1, px(160)).apply { topMargin = px(10) })

    // ── Pupilles ──
    val pupils = panel(sectionCard)
    perEffect[Prefs.FX_PUPILS] = pupils
    unitSlider(pupils, "Délai avant l'apparition", 0, 30, prefs.pupilsDelaySec, " s", PupilsDelaySetter(this))
    spinnerRow(pupils, "Yeux", listOf("Les deux yeux", "Le premier œil", "Le dernier œil"), prefs.eyes, EyesSetter(this))
    percentSlider(pupils, "Opacité", 20, 100, prefs.opacity, OpacitySetter(this))
    percentSlider(pupils, "Taille du texte", 30, 100, prefs.textScale, TextScaleSetter(this))

    // ── Lunettes ──
    val glasses = panel(sectionCard)
    perEffect[Prefs.FX_GLASSES] = glasses
    spinnerRow(glasses, "Sur les verres", listOf("Valeur et couleur (D ♥)", "Nombre et nom (12 DAME)", "La carte sur chaque verre (D♥ D♥)"),
        prefs.glassesContent, GlassesContentSetter(this, tiles, perEffect, whereCard, handler, drawPrev))
    switchRow(glasses, "Couleur en toutes lettres", prefs.glassesSuitWords,
        GlassesSuitWordsSetter(this, tiles, perEffect, whereCard, handler, drawPrev))
    spinnerRow(glasses, "Un mot sur les verres", listOf("Coupé en deux, un morceau par verre", "Entier sur un seul verre"),
        prefs.glassesWordSplit, GlassesWordSplitSetter(this, tiles, perEffect, whereCard, handler, drawPrev))
    switchRow(glasses, "Inverser les verres", prefs.glassesInvert, GlassesInvertSetter(this, tiles, perEffect, whereCard, handler, drawPrev))
    lateinit var glassesMore: LinearLayout
    glassesMore = fold(glasses, 20, "Réglages avancés des lunettes") {
        unitSlider(glassesMore, "Délai avant l'apparition", 5, 30, prefs.glassesDelaySec, " s", GlassesDelaySecSetter(this))
        unitSlider(glassesMore, "Fondu", 1, 10, prefs.glassesFadeSec, " s", GlassesFadeSecSetter(this))
        percentSlider(glassesMore, "Intensité du reflet", 10, 60, prefs.glassesIntensity, GlassesIntensitySetter(this))
        percentSlider(glassesMore, "Taille de la carte", 40, 95, prefs.glassesCardSize, GlassesCardSizeSetter(this))
        switchRow(glassesMore, "Aussi dans les pupilles", prefs.glassesAlsoPupils, GlassesAlsoPupilsSetter(this))
        switchRow(glassesMore, "Montrer les verres trouvés (réglage)", prefs.glassesDebug, GlassesDebugSetter(this))
    }

    // ── Post-it ──
    val postit = panel(sectionCard)
    perEffect[Prefs.FX_POSTIT] = postit
    label(postit, "Modèle de post-it")
    postit.addView(Ui.hint(this, "Un vrai post-it photographié remplace le post-it dessiné. Appui long : renommer ou supprimer."))
    postit.addView(models)
    button(postit, "Importer avec l'appareil photo", action = CameraImportLauncher(this, sectionCard))
    button(postit, "Importer depuis la galerie", action = GalleryImportLauncher(this, sectionCard))
    spinnerRow(postit, "Couleur", PostIt.COLOR_NAMES, prefs.postitColor,
        BuildEffectsColorRowListener(this, tiles, perEffect, whereCard, handler, drawPrev))
    label(postit, "Écriture")
    postit.addView(hands)
    spinnerRow(postit, "Encre", PostIt.INK_NAMES, prefs.postitInk,
        PostitInkSetter(this, hands, sectionCard, tiles, perEffect, whereCard, handler, drawPrev))
    spinnerRow(postit, "Trait", listOf("Stylo", "Marqueur"), if (prefs.postitMarker) 1 else 0,
        BuildEffectsMarkerListener(this, hands, sectionCard, tiles, perEffect, whereCard, handler, drawPrev))
    switchRow(postit, "Majuscules", prefs.postitUpper,
        BuildEffectsUpperListener(this, hands, sectionCard, tiles, perEffect, whereCard, handler, drawPrev))
    switchRow(postit, "Écriture naturelle (imparfaite)", prefs.postitNatural,
        BuildEffectsNaturalListener(this, hands, sectionCard, tiles, perEffect, whereCard, handler, drawPrev))
    spinnerRow(postit, "Texte", listOf("En toutes lettres (Dame de Cœur)", "En abrégé (D♥)"), if (prefs.postitWords) 0 else 1,
        BuildEffectsWordsListener(this, tiles, perEffect, whereCard, handler, drawPrev))
    lateinit var postitMore: LinearLayout
    postitMore = fold(postit, 21, "Réglages avancés du post-it") {
        percentSlider(postitMore, "Taille (largeur de la photo)", 12, 40, prefs.postitSize, PostitSizeSetter(this))
        spinnerRow(postitMore, "Position", listOf("Automatique (loin des visages)", "En haut à gauche", "En haut à droite", "Au centre",
            "En bas à gauche", "En bas à droite"), prefs.postitWhere, PostitWhereSetter(this))
        unitSlider(postitMore, "Délai avant l'apparition", 3, 30, prefs.postitDelaySec, " s", PostitDelaySecSetter(this))
        unitSlider(postitMore, "Fondu", 1, 10, prefs.postitFadeSec, " s", PostitFadeSecSetter(this))
        val vs = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = if (prefs.postitVanish) View.VISIBLE else View.GONE
        }
        spinnerRow(postitMore, "Ensuite", listOf("Le post-it reste", "Le post-it disparaît"), if (prefs.postitVanish) 1 else 0,
            PostitVanishSetter(this, vs))
        val delays = Prefs.VANISH_DELAYS.filter { d -> d > 0 }
        valueSpinnerRow(vs, "Disparaît après", delays, delays.map { d -> Prefs.delayLabel(d) }, prefs.postitVanishSec,
            BuildEffectsVanishListener(this))
        postitMore.addView(vs)
    }

    // ── Effets retardés : où, et le signal discret avant l'apparition ──
    sectionCard.addView(whereCard)
    spinnerRow(whereCard, "Où la carte apparaît", listOf("Dans la galerie", "À l'ouverture de l'appli"),
        if (prefs.glassesWhere == Prefs.GLASSES_VIEWER) 1 else 0, GlassesWhereSetter(this))
    whereCard.addView(Ui.hint(this, "Juste avant l'apparition, un signal discret :"))
    switchRow(whereCard, "Vibrer", prefs.warnVibrate, BuildEffectsWarnVibrateListener(this))
    switchRow(whereCard, "Bip", prefs.warnBeep, BuildEffectsWarnBeepListener(this))

    onRefresh(ModelsRefresher(models, this, sectionCard))
    onRefresh(HandsRefresher(hands, this, sectionCard, tiles, perEffect, whereCard, handler, drawPrev))
    onRefresh(BuildEffectsRefreshAction(this, tiles, perEffect, whereCard, handler, drawPrev))
}

private fun AdminActivity.panel(parent: LinearLayout) =
    LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; parent.addView(this) }

/** Fond d'une tuile ou d'une rangée : bordée d'or si elle est choisie. */
private fun AdminActivity.chosen(on: Boolean) = GradientDrawable().apply {
    setColor(Ui.SURFACE2)
    cornerRadius = 10 * dp
    if (on) setStroke(px(2), Ui.GOLD)
}

/** L'effet choisi : sa tuile en évidence, ses réglages seuls visibles, et l'aperçu redessiné. */
fun AdminActivity.Companion.buildEffectsRefreshFx(activity: AdminActivity, tiles: ArrayList<LinearLayout>, perEffect: HashMap<Int, View>,
                                                  whereCard: LinearLayout, handler: Handler, drawPrev: Runnable) {
    val fx = activity.prefs.effect
    for ((i, t) in tiles.withIndex()) t.background = activity.chosen(i == fx)
    for ((k, v) in perEffect) v.visibility = if (k == fx) View.VISIBLE else View.GONE
    whereCard.visibility = if (activity.prefs.delayedEffect) View.VISIBLE else View.GONE
    handler.removeCallbacks(drawPrev)
    handler.postDelayed(drawPrev, 120)
}

/** Les écritures du post-it, chacune avec le texte de la carte de démonstration ; un toucher la choisit. */
fun AdminActivity.Companion.buildEffectsRefreshHands(hands: LinearLayout, activity: AdminActivity, sectionCard: LinearLayout,
                                                     tiles: ArrayList<LinearLayout>, perEffect: HashMap<Int, View>,
                                                     whereCard: LinearLayout, handler: Handler, drawPrev: Runnable) {
    val p = activity.prefs
    val text = PostIt.textFor(activity.demoCard(), p)
    hands.removeAllViews()
    for ((i, hand) in Fonts.HANDS.withIndex()) hands.addView(LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = activity.chosen(i == p.postitHand)
        setPadding(activity.px(6), activity.px(4), activity.px(10), activity.px(4))
        addView(ImageView(context).apply { setImageBitmap(PostIt.handPreview(i, text, p, activity.px(200), activity.px(40))) },
            LinearLayout.LayoutParams(0, activity.px(40), 1f))
        addView(TextView(context).apply { this.text = hand.name; textSize = 13f; setTextColor(Ui.SUB); setPadding(activity.px(8), 0, 0, 0) })
        setOnClickListener {
            p.postitHand = i
            buildEffectsRefreshHands(hands, activity, sectionCard, tiles, perEffect, whereCard, handler, drawPrev)
            buildEffectsRefreshFx(activity, tiles, perEffect, whereCard, handler, drawPrev)
        }
    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = activity.px(4) })
}

/** Les modèles de post-it : « aucun » (la couleur choisie) puis les post-it importés. */
internal fun refreshModels(models: LinearLayout, activity: AdminActivity, sectionCard: LinearLayout) {
    val p = activity.prefs
    models.removeAllViews()
    for (m in listOf<PostItModels.Model?>(null) + PostItModels.list()) models.addView(LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = activity.chosen((m?.id ?: "") == p.postitModel)
        setPadding(activity.px(6), activity.px(4), activity.px(6), activity.px(4))
        addView(ImageView(context).apply {
            val img = m?.let { PostItModels.load(it.id) }
            if (img != null) setImageBitmap(img) else setBackgroundColor(PostIt.COLORS[p.postitColor])
        }, LinearLayout.LayoutParams(activity.px(36), activity.px(36)))
        addView(TextView(context).apply {
            text = m?.name ?: Tr.s("Aucun (post-it de couleur)")
            textSize = 15f
            setTextColor(Ui.TEXT)
            setPadding(activity.px(10), 0, 0, 0)
        })
        setOnClickListener {
            p.postitModel = m?.id ?: ""
            activity.refreshAll()
        }
        if (m != null) setOnLongClickListener { activity.editModel(m); true }
    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = activity.px(4) })
}

/** Renommer ou supprimer un modèle importé. */
private fun AdminActivity.editModel(m: PostItModels.Model) {
    val name = EditText(this).apply { setText(m.name); setSingleLine() }
    AlertDialog.Builder(this)
        .setTitle(Tr.s("Modèle de post-it"))
        .setView(name)
        .setPositiveButton(Tr.s("Renommer")) { _, _ -> PostItModels.rename(m.id, name.text.toString()); refreshAll() }
        .setNeutralButton(Tr.s("Supprimer")) { _, _ ->
            PostItModels.delete(m.id)
            if (prefs.postitModel == m.id) prefs.postitModel = ""
            refreshAll()
        }
        .setNegativeButton(Tr.s("Annuler"), null)
        .show()
}
