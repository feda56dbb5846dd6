/*
 * Shows a four-digit code keypad under the phone's name, and hands the typed code to
 * PinLogic.decide, which picks one of four outcomes: the activation screen, the admin screen, a
 * refused shake or an accepted card. Each time the screen comes to the foreground, onResume runs
 * the licence, welcome and permission gates in that order. Only after those gates does it resume a
 * card held in resumeArmed or a pending viewer request, and then it clears the code. An accepted
 * card ends with a vibration and the home screen, opens CameraActivity, or in mode 0 goes through
 * arm and then startArmed. Along that last path, pendingCard carries the card across the
 * permission callback, and resumeArmed carries it across a trip to system settings.
 */
package fr.braretia.iris

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File

/**
 * Le clavier du code à quatre chiffres, avec le nom du téléphone en haut.
 */
class PinActivity : Activity() {

    /**
     * Digits typed so far. onKey keeps this at four characters at most, and every path that
     * rejects a code or leaves the screen clears it and calls refreshDots so the dots match.
     */
    private val code = StringBuilder()
    private lateinit var dots: List<View>
    /**
     * Also the view that shakes on a refused code and whose postDelayed submits after the fourth
     * digit.
     */
    private lateinit var dotsRow: LinearLayout
    /**
     * Created hidden in onCreate; only onResume sets its visibility from adminSeen and adjusts the
     * root's top padding to match.
     */
    private lateinit var firstHint: TextView
    /** Carte en attente du résultat de la demande d'autorisations. */
    private var pendingCard: Card? = null
    /** Carte à armer au retour au premier plan. */
    private var resumeArmed: Card? = null

    /**
     * Builds the whole layout in code, with every size in dp multiplied by density; at density
     * 2.75 the 64 dp top padding becomes 176 px.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // La langue avant les premiers textes (Prefs ne la charge qu'en fin de méthode).
        Tr.init(this)
        val d = resources.displayMetrics.density

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(Color.BLACK)
            setPadding(0, (64 * d).toInt(), 0, (32 * d).toInt())
        }

        val name = TextView(this).apply {
            text = phoneName()
            setTextColor(Color.WHITE)
            textSize = 26f
            typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
            gravity = Gravity.CENTER
            setOnLongClickListener { openAdmin(); true }   // filet : appui long sur le nom
        }
        // Indication affichée tant que le réglage admin n'a jamais été ouvert.
        firstHint = TextView(this).apply {
            text = Tr.s("Première utilisation :\ntapez 0000 pour régler l'appli")
            setTextColor(Color.BLACK); textSize = 20f; gravity = Gravity.CENTER
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            background = GradientDrawable().apply { setColor(Ui.GOLD); cornerRadius = 18 * d }
            val ph = (22 * d).toInt(); val pv = (12 * d).toInt()
            setPadding(ph, pv, ph, pv)
            visibility = View.GONE
        }
        root.addView(firstHint, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = (14 * d).toInt() })
        root.addView(name)
        root.addView(TextView(this).apply {
            text = Tr.s("Entrez votre code")
            setTextColor(Color.rgb(170, 170, 170))
            textSize = 15f
            gravity = Gravity.CENTER
            setPadding(0, (12 * d).toInt(), 0, (28 * d).toInt())
        })

        // 4 points : un par chiffre saisi
        dotsRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        // Four dots, each 14 dp square with 10 dp on either side, added to dotsRow as they are
        // built; list order is the order in which digits fill them.
        dots = List(4) {
            View(this).also { v ->
                val lp = LinearLayout.LayoutParams((14 * d).toInt(), (14 * d).toInt()).apply {
                    setMargins((10 * d).toInt(), 0, (10 * d).toInt(), 0)
                }
                dotsRow.addView(v, lp)
            }
        }
        root.addView(dotsRow)
        // Paints all four dots as outlines, since the code is still empty here.
        refreshDots()

        // clavier numérique
        val pad = GridLayout(this).apply {
            // Three columns turn the twelve keys into four rows, which leaves backspace, 0 and OK
            // on the bottom row.
            columnCount = 3
            setPadding(0, (48 * d).toInt(), 0, 0)
        }
        val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "OK")
        for (k in keys) {
            val b = Button(this).apply {
                text = k
                // Only single digits get 28 sp; the backspace symbol is one character but not a
                // digit, so it gets 20 sp like OK.
                textSize = if (k.length == 1 && k[0].isDigit()) 28f else 20f
                setTextColor(Color.WHITE)
                typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
                isAllCaps = false
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.rgb(32, 32, 34)) }
                setOnClickListener {
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    onKey(k)
                }
            }
            val size = (78 * d).toInt()
            val lp = GridLayout.LayoutParams().apply {
                width = size; height = size
                setMargins((12 * d).toInt(), (8 * d).toInt(), (12 * d).toInt(), (8 * d).toInt())
            }
            pad.addView(b, lp)
        }
        root.addView(pad, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        setContentView(root)
        // Nettoyage côté impression (30 minutes), puis migration des réglages.
        Printing.cleanup(this, Printing.KEEP_MS)
        Prefs(this).migrate(this)
    }

    /** À chaque remise au premier plan : licence, autorisations, carte en attente. */
    override fun onResume() {
        // Each gate below returns early, in a fixed order. The hint's parent is the root layout,
        // whose top padding drops from 64 dp to 16 dp while the hint shows; at density 3 that is
        // 48 px instead of 192 px.
        super.onResume()
        // Pas de licence valable : accueil ou activation
        if (!Licence.canUse(this)) { gate(); return }
        // En essai, l'écran d'accueil tant qu'il n'a pas été vu.
        if (Licence.inTrial(this) && !Prefs(this).welcomeSeen) { gate(); return }
        // Le réglage n'a encore jamais été ouvert : on le dit sur l'écran d'accueil.
        firstHint.visibility = if (Prefs(this).adminSeen) View.GONE else View.VISIBLE
        // Marge du haut réduite quand l'indication est visible.
        val d = resources.displayMetrics.density
        (firstHint.parent as? View)?.setPadding(
            0, ((if (firstHint.visibility == View.VISIBLE) 16 else 64) * d).toInt(),
            0, (32 * d).toInt()
        )
        // Autorisations manquantes : écran dédié.
        if (PermissionsActivity.needed(this)) {
            // Returning here leaves resumeArmed untouched, so a waiting card stays put until
            // permissions are complete and this method runs again.
            startActivity(Intent(this, PermissionsActivity::class.java))
            return
        }
        // Cleared before startArmed so a later resume does not arm the same card twice; startArmed
        // may set it again if it needs another detour.
        resumeArmed?.let { card -> resumeArmed = null; startArmed(card); return }
        // Une vue différée en attente : on la rouvre.
        if (openPendingGlasses()) return
        // Reached only when the screen stays visible, so coming back from any other screen shows
        // empty dots.
        code.clear(); refreshDots()
    }

    /**
     * Backspace on an empty code does nothing, and OK submits whatever length has been typed. A
     * digit is ignored once four are present, and changes nothing, so appending is the only path
     * that brings the length to four and posts the submit.
     */
    private fun onKey(k: String) {
        when {
            k == "⌫" -> if (code.isNotEmpty()) code.deleteCharAt(code.length - 1)
            k == "OK" -> return submit()
            code.length < 4 -> code.append(k)
            else -> return
        }
        refreshDots()
        // The 150 ms delay lets the fourth dot paint as filled before submit runs.
        if (code.length == 4) dotsRow.postDelayed({ submit() }, 150)
    }

    /**
     * Prefs is read once and passed, with the typed code and licence state, to PinLogic.decide,
     * which alone chooses the outcome; this method only acts on it.
     */
    private fun submit() {
        val p = Prefs(this)
        when (val out = PinLogic.decide(
            code.toString(), p.forced, Licence.canUse(this),
            p.suitOrder, p.valueFirst, p.wordsIfWordMode, p.espOrderIfEspMode
        )) {
            // pas de licence valable : écran d'activation
            PinLogic.Outcome.NeedActivation -> { code.clear(); refreshDots(); startActivity(Intent(this, ActivationActivity::class.java)) }
            // code du réglage admin
            PinLogic.Outcome.Admin -> openAdmin()
            // code refusé : on vide
            PinLogic.Outcome.Refused -> {
                // raté : tremblement des points + retour haptique
                dotsRow.animate().translationX(30f).setDuration(50).withEndAction {
                    // Starts only when the first 50 ms step to +30 px ends. It swings to -30 px
                    // over 80 ms, and its own end action returns to 0 over 50 ms, which makes 180
                    // ms in all.
                    dotsRow.animate().translationX(-30f).setDuration(80).withEndAction {
                        dotsRow.animate().translationX(0f).setDuration(50).start()
                    }.start()
                }.start()
                // Fires at once while the shake is still running, because the animations do not
                // block.
                dotsRow.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                // modes mots, ESP ou valeur d'abord : vibration longue en plus
                if (p.wordMode || p.espMode || p.valueFirst) Photos.buzz(this, 350)
                code.clear(); refreshDots()
            }
            // carte tirée
            is PinLogic.Outcome.Accept -> {
                // Called first, so it runs whichever of the three branches below follows.
                Licence.useTrial(this)
                DocStore.chosen(this, out.card)
                // envoi de la carte au module s'il est activé
                if (p.moduleEnabled) Module.send(this, out.card)
                // There are three endings: no photo reveal returns home at once, mode 0 goes
                // through arm, and any other mode hands the card to CameraActivity and closes this
                // screen.
                if (!p.revealPhoto) {
                    // sans photo révélée : confirmation par vibration, retour à l'accueil
                    code.clear(); refreshDots()
                    Photos.buzz(this, 40, 40)
                    goHome()
                    return
                }
                if (p.mode == Prefs.MODE_ARMED) {
                    arm(out.card)   // autorisations, puis armement invisible
                    return
                }
                // CardIO.put attaches the card to the intent; finish removes this screen, so
                // pressing back does not land on the keypad.
                startActivity(CardIO.put(Intent(this, CameraActivity::class.java), out.card))
                finish()
            }
        }
    }

    /**
     * Builds a fresh drawable per dot on every call. Positions below code.length are filled white,
     * and the rest are transparent with a 1.5 dp grey ring, which is 3 px at density 2. With two
     * digits typed, dots 0 and 1 are filled.
     */
    private fun refreshDots() {
        dots.forEachIndexed { i, v ->
            v.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                if (i < code.length) setColor(Color.WHITE)
                else { setColor(Color.TRANSPARENT); setStroke((1.5f * resources.displayMetrics.density).toInt(), Color.GRAY) }
            }
        }
    }

    /**
     * Rouvre la visionneuse sur la photo en attente si la demande date de moins
     * de 30 minutes, que le fichier existe et que l'effet différé est activé.
     * La demande est consommée dans tous les cas.
     * @return vrai si la visionneuse a été ouverte.
     */
    private fun openPendingGlasses(): Boolean {
        // The request is a timestamp under glassesPendingAt in the private "iris" preferences; 0
        // means there is none.
        val sp = getSharedPreferences("iris", Context.MODE_PRIVATE)
        val at = sp.getLong("glassesPendingAt", 0L)
        if (at == 0L) return false
        sp.edit().remove("glassesPendingAt").apply()   // on consomme la demande, qu'on honore ou non
        val f = File(filesDir, "lunettes_photo.jpg")
        // Thirty minutes is 1,800,000 ms, so a request read 31 minutes later is 1,860,000 ms old
        // and is dropped, having already been removed above.
        if (System.currentTimeMillis() - at > 30 * 60_000L || !f.exists() || !Prefs(this).delayedEffect) return false
        // on repart avec la carte enregistrée avec la photo
        startActivity(CardIO.put(Intent(this, ViewerActivity::class.java)
            .putExtra(ViewerActivity.EXTRA_FILE, f.absolutePath), CardIO.pending(sp)).putExtra(ViewerActivity.EXTRA_ARMED, true))
        return true
    }

    /** Accueil tant qu'il n'a pas été vu, sinon écran d'activation. */
    private fun gate() {
        // Clears the code before leaving so the keypad is empty on return. Which screen opens
        // depends only on welcomeSeen, not on why the gate was reached.
        code.clear(); refreshDots()
        startActivity(Intent(this, if (!Prefs(this).welcomeSeen) WelcomeActivity::class.java else ActivationActivity::class.java))
    }

    /**
     * Reached both from the Admin outcome and from the long press on the phone name, so this
     * licence check covers both.
     */
    private fun openAdmin() {
        // une licence doit être là (essai ou clé)
        if (!Licence.canUse(this)) { gate(); return }
        code.clear(); refreshDots()
        startActivity(Intent(this, AdminActivity::class.java))
    }

    /**
     * Le nom donné au téléphone dans les réglages, sinon son nom Bluetooth,
     * sinon marque et modèle (la marque n'est pas répétée si le modèle commence
     * déjà par elle), et en dernier recours le nom de l'appli.
     */
    private fun phoneName(): String {
        // device_name is read only on API 25 and above. Any exception from a settings read is
        // swallowed, and the next source is tried.
        if (Build.VERSION.SDK_INT >= 25) {
            try {
                nameOrNull(Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME))?.let { return it }
            } catch (_: Exception) {}
        }
        try {
            nameOrNull(Settings.Secure.getString(contentResolver, "bluetooth_name"))?.let { return it }
        } catch (_: Exception) {}
        // Only the first character is upper-cased. Maker "abc" with model "Abc X1" matches
        // ignoring case and gives "Abc X1", and model "X1" also gives "Abc X1".
        val maker = (Build.MANUFACTURER ?: "")
            .replaceFirstChar { it.uppercase() }
        val model = Build.MODEL ?: ""
        return when {
            // With an empty maker the model is used alone, and when both are empty the app name
            // from resources is returned.
            maker.isEmpty() || model.startsWith(maker, true) -> model.ifEmpty { getString(R.string.app_name) }
            else -> "$maker $model"
        }
    }

    /** Le nom sans espaces autour, ou null s'il est absent ou vide. */
    private fun nameOrNull(raw: String?) = raw?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Lists only what is not yet granted. On API 33 and up that is media images and notifications,
     * on 30 to 32 read storage alone, and on 29 or lower read and write storage.
     */
    private fun neededPermissions(): List<String> {
        val p = mutableListOf<String>()
        fun need(n: String) { if (checkSelfPermission(n) != PackageManager.PERMISSION_GRANTED) p += n }
        if (Build.VERSION.SDK_INT >= 33) {
            need(Manifest.permission.READ_MEDIA_IMAGES)
            need(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            need(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (Build.VERSION.SDK_INT <= 29) {
            need(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        return p
    }

    /** On peut lire les photos ? */
    private fun hasReadPermission(): Boolean {
        // Only this permission decides whether arm goes on; a refused notification or write
        // permission does not stop it.
        val perm = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
                   else Manifest.permission.READ_EXTERNAL_STORAGE
        return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Armement de la carte. Avant ça, les autorisations nécessaires, demandées
     * une fois ; sans accès aux photos, on s'arrête là.
     */
    private fun arm(card: Card) {
        // Cleared first, so every return below leaves the keypad empty.
        code.clear(); refreshDots()
        val missing = neededPermissions()
        // pendingCard also guards against asking twice. When onRequestPermissionsResult calls back
        // here the field is still set, so nothing is requested again and the flow continues with
        // whatever was granted.
        if (missing.isNotEmpty() && pendingCard == null) {
            pendingCard = card
            requestPermissions(missing.toTypedArray(), REQ_PERMS)
            return
        }
        pendingCard = null
        if (!hasReadPermission()) {
            Toast.makeText(this, Tr.s("Autorisez l'accès aux photos pour ce mode"), Toast.LENGTH_LONG).show()
            // On reste à l'écran du code.
            return
        }
        // Android 11 et plus : proposition unique de l'accès à tous les fichiers.
        val prefs = Prefs(this)
        // allFilesAsked is set before the dialog appears, so a later arm call skips this branch
        // whichever button is pressed.
        if (Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageManager() && !prefs.allFilesAsked) {
            prefs.allFilesAsked = true
            AlertDialog.Builder(this)
                .setTitle(Tr.s("Accès à tous les fichiers"))
                .setMessage(Tr.s(
                    "Pour que la galerie montre seulement la photo truquée, Opale doit pouvoir modifier la photo prise.\n\n" +
                    "Activez « Autoriser l'accès pour gérer tous les fichiers » pour Opale, puis revenez avec la flèche retour : Opale repart tout seul.\n\n" +
                    "Sans cet accès, la photo truquée est ajoutée à côté de l'originale."))
                .setPositiveButton(Tr.s("Ouvrir")) { _, _ ->
                    resumeArmed = card
                    // resumeArmed is set just above so that onResume calls startArmed with this
                    // card on the way back from settings. The app-specific screen is tried first,
                    // and if starting it throws, the general all-files screen opens instead.
                    try {
                        startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:$packageName")))
                    } catch (_: Exception) {
                        startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                    }
                    // Le retour (onResume) relance l'armement.
                }
                .setNegativeButton(Tr.s("Plus tard")) { _, _ -> startArmed(card) }
                .setCancelable(false)
                .show()
            // Arming continues from a dialog button handler, not from here.
            return
        }
        startArmed(card)
    }

    /** Armement, ou détour unique par l'autorisation de superposer si
     *  l'impression est activée et en a besoin. */
    private fun startArmed(card: Card) {
        // The overlay detour applies only when all of these hold: printing is on, printer 2 is not
        // selected or else has no IPP address and passes the install check in Printing, overlay
        // was never asked, and overlay cannot be drawn. && binds tighter than ||, so the IPP and
        // install checks form one group.
        val prefs = Prefs(this)
        if (prefs.printEnabled
            // imprimante 2 : seulement sans adresse IPP et avec Sprocket installé
            && (prefs.printer != Prefs.PRINTER_IPP || prefs.ippUri == null && Printing.sprocketInstalled(this))
            && !prefs.overlayAsked && !Printing.canDrawOverlays(this)) {
            // Holding the card here lets onResume pick it up if the user returns from the overlay
            // settings; the callback clears it and runs the same check again.
            resumeArmed = card
            Printing.askOverlayOnce(this) { resumeArmed = null; startArmed(card) }
            return
        }
        // Reached only when no detour is needed: arms through ArmService, gives a 25 ms buzz and
        // leaves for the home screen.
        ArmService.arm(this, card)
        Photos.buzz(this, 25)
        goHome()
    }

    /** Retour à l'écran d'accueil du téléphone et fermeture de la tâche. */
    private fun goHome() {
        // A failure to start the launcher is ignored; finishAndRemoveTask still closes the task.
        try {
            startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {}
        finishAndRemoveTask()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes are ignored. arm finds pendingCard still set, so it does not request
        // permissions again.
        if (requestCode == REQ_PERMS) pendingCard?.let { arm(it) }   // neededPermissions recalculé
    }

    companion object {
        const val EXTRA_SUIT = "suit"
        const val EXTRA_VALUE = "value"
        /**
         * Must be the same value in requestPermissions in arm and in the check in
         * onRequestPermissionsResult.
         */
        private const val REQ_PERMS = 11
    }
}
