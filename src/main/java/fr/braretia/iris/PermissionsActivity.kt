/*
 * Explains each permission the app uses and shows whether it is already granted, then requests the
 * missing ones one stage at a time. The field step drives the sequence: next() first shows the
 * runtime permission dialogs, then opens the all-files settings screen, then the exact-alarm
 * screen, then finishes. The sequence advances from the Continue button, from the permission
 * result callback, and from onResume when the user returns from a settings screen. needed()
 * decides whether to show the screen at all, and done() records it as seen.
 */
package fr.braretia.iris

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Écran d'intro des autorisations : chacune avec son pourquoi, puis les demandes
 * l'une après l'autre (popups, puis réglages).
 */
class PermissionsActivity : Activity() {

    companion object {
        /**
         * The permission result callback only continues the sequence for this request code.
         */
        private const val REQ = 21

        /**
         * API 33+ checks the images permission, while older versions check read access to external
         * storage.
         */
        fun photos(ctx: Context) = ctx.checkSelfPermission(
            if (Build.VERSION.SDK_INT >= 33) android.Manifest.permission.READ_MEDIA_IMAGES
            else android.Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

        /**
         * Below API 31 this always counts as granted, since no special access needs to be asked
         * for.
         */
        fun exactAlarms(ctx: Context) =
            Build.VERSION.SDK_INT < 31 ||
                ctx.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

        /** Faut-il montrer l'intro ? (et, si rien ne manque, la marquer vue) */
        fun needed(ctx: Context): Boolean {
            if (Prefs(ctx).permsIntroSeen) return false
            // Only photos, notifications (API 33+) and all-files access (API 30+) are checked
            // here. A missing camera or exact-alarm permission alone does not bring the screen
            // back.
            val missing = !photos(ctx)
                || (Build.VERSION.SDK_INT >= 33 &&
                    ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED)
                || (Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageManager())
            // Once nothing is missing, the screen is marked as seen, so later calls return false
            // at once even if a permission is revoked afterwards.
            if (!missing) Prefs(ctx).permsIntroSeen = true
            return missing
        }
    }

    private lateinit var list: LinearLayout
    private var step = 0                  // 0 avant les popups, 1 popups demandées, 2 réglage fichiers ouvert, 3 réglage alarmes ouvert

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // Tr is initialised first because every text below goes through Tr.s.
        Tr.init(this)
        fun px(i: Int) = Ui.px(this, i)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(16), px(28), px(16), px(22))
        }
        col.addView(TextView(this).apply {
            setText(Tr.s("Les autorisations d'Imael Vision"))
            textSize = 24f
            setTextColor(Ui.TEXT)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, px(10))
        })
        col.addView(Ui.card(this).apply {
            addView(TextView(context).apply {
                setText(Tr.s("Android va vous poser plusieurs questions, l'une après l'autre. " +
                    "Pour que le tour marche, répondez « Autoriser » à chacune (pour les " +
                    "photos : « Tout autoriser »).\n" +
                    "Deux réglages s'ouvrent aussi : activez l'interrupteur pour Imael " +
                    "Vision, puis revenez avec la flèche retour."))
                textSize = 15f
                setTextColor(Ui.TEXT); setLineSpacing(0f, 1.15f)
            })
        })

        // refresh() fills this list. The first refresh runs in onResume, which comes after
        // onCreate has set the field.
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.addView(Ui.card(this).apply { addView(list) })

        col.addView(Ui.primary(this, "Continuer") { next() },
            Ui.buttonParams(this).apply { topMargin = px(6) })
        col.addView(Ui.secondary(this, "Voir la vidéo « Les autorisations »") {
            HelpActivity.open(this, HelpActivity.VIDEO_PERMISSIONS)
        }, Ui.buttonParams(this).apply { topMargin = px(8) })
        col.addView(Ui.secondary(this, "Plus tard") { done() },
            Ui.buttonParams(this).apply { topMargin = px(8) })

        setContentView(ScrollView(this).apply { setBackgroundColor(Ui.BG); addView(col) })
        window.statusBarColor = Ui.BG
        window.navigationBarColor = Ui.BG
    }

    /**
     * The list is rebuilt on every return so it reflects anything changed in the settings screens.
     */
    override fun onResume() {
        super.onResume()
        refresh()
        // Step 1 is left out here: after the dialogs, only onRequestPermissionsResult advances, so
        // the step is not taken twice.
        if (step == 2 || step == 3) next()        // retour d'un réglage aval → question suivante
    }

    /**
     * A null ok means the permission is not requested on this screen. It gets the same gold icon
     * as a refused one but never the "already granted" note.
     */
    private class Item(val name: String, val why: String, val ok: Boolean?)

    /**
     * Where a permission does not exist on the running API level (notifications below 33,
     * all-files access below 30), it is shown as granted.
     */
    private fun items(): List<Item> = listOf(
        Item("Notifications",
            "Une petite notification discrète pendant qu'Imael Vision attend la photo.",
            if (Build.VERSION.SDK_INT >= 33) granted(android.Manifest.permission.POST_NOTIFICATIONS) else true),
        Item("Photos et vidéos",
            "Lire la photo que vous venez de prendre avec l'appareil photo du téléphone.",
            photos(this)),
        Item("Appareil photo",
            "Seulement si Imael Vision prend la photo lui-même (modes 2 et 3).",
            granted(android.Manifest.permission.CAMERA)),
        Item("Accès à tous les fichiers",
            "Remplacer la photo de la galerie par la photo truquée (sinon : ajoutée à côté).",
            if (Build.VERSION.SDK_INT >= 30) Environment.isExternalStorageManager() else true),
        Item("Alarmes exactes",
            "Faire apparaître ou disparaître l'effet dans la galerie à la seconde près.",
            exactAlarms(this)),
        Item("Afficher par-dessus les autres applis",
            "Seulement pour l'impression avec HP Sprocket ou la boîte d'impression " +
            "Android (demandé à ce moment-là).", null)
    )

    private fun refresh() {
        fun px(i: Int) = Ui.px(this, i)
        list.removeAllViews()
        /**
         * The green icon appears only when ok is exactly true, and both false and null fall to the
         * gold icon. The row's text column uses width 0 with weight 1 to take the space left by
         * the icon, with wrap-content height.
         */
        for (item in items()) {
            list.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, px(6), 0, px(6))
                addView(ImageView(context).apply {
                    setImageDrawable(Ui.Icon(when (item.ok) {
                        true -> "M12,2C6.48,2 2,6.48 2,12s4.48,10 10,10 10,-4.48 10,-10S17.52,2 12,2zM10,17l-5,-5 1.41,-1.41L10,14.17l7.59,-7.59L19,8l-9,9z"
                        else -> "M12,2C6.48,2 2,6.48 2,12s4.48,10 10,10 10,-4.48 10,-10S17.52,2 12,2zM13,17h-2v-6h2v6zM13,9h-2L11,7h2v2z"
                    }, if (item.ok == true) Color.rgb(102, 187, 106) else Ui.GOLD))
                }, LinearLayout.LayoutParams(px(22), px(22)).apply {
                    rightMargin = px(10); topMargin = px(2)
                })
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(context).apply {
                        setText(Tr.s(item.name) +
                            if (item.ok == true) Tr.s("  (déjà accordée)") else "")
                        textSize = 16f; setTextColor(Ui.TEXT)
                    })
                    addView(TextView(context).apply {
                        setText(Tr.s(item.why)); textSize = 13f; setTextColor(Ui.SUB)
                    })
                }, LinearLayout.LayoutParams(0, -2, 1f))
            })
        }
    }

    private fun granted(p: String) = checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    /** Enchaîne : les popups d'autorisation, puis les deux réglages avec flèche retour, puis fini. */
    private fun next() {
        when (step) {
            // Only permissions not yet granted are requested. If none remain, next() is called
            // again at once and the sequence moves straight on to the settings stage.
            0 -> {
                step = 1
                val ask = ArrayList<String>()
                if (Build.VERSION.SDK_INT >= 33) {
                    needPermission(ask, android.Manifest.permission.READ_MEDIA_IMAGES)
                    needPermission(ask, android.Manifest.permission.POST_NOTIFICATIONS)
                } else needPermission(ask, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                // Write access to external storage is requested only up to API 29.
                if (Build.VERSION.SDK_INT <= 29)
                    needPermission(ask, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                needPermission(ask, android.Manifest.permission.CAMERA)
                if (ask.isNotEmpty()) requestPermissions(ask.toTypedArray(), REQ)
                else next()
            }
            1 -> {
                // Each stage sets step before launching a screen, so the onResume after returning
                // moves on to the next stage. A failed launch moves on directly.
                step = 2
                if (Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageManager()) {
                    // allFilesAsked is recorded before launching, so it is set even if both
                    // settings intents fail.
                    Prefs(this).allFilesAsked = true
                    try {
                        startActivity(Intent(
                            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:$packageName")))
                    } catch (_: Exception) {
                        // This fallback opens the general all-files access screen without the
                        // package URI. If that also fails, the sequence skips to the alarm stage.
                        try { startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)) }
                        catch (_: Exception) { next() }
                    }
                } else next()
            }
            2 -> {
                step = 3
                // Exact-alarm access only exists on API 31+, and it is requested only when not yet
                // granted.
                if (Build.VERSION.SDK_INT >= 31 && !exactAlarms(this)) {
                    try {
                        startActivity(Intent(
                            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:$packageName")))
                    } catch (_: Exception) { next() }
                } else next()
            }
            else -> done()
        }
    }

    private fun needPermission(ask: MutableList<String>, p: String) {
        // Permissions already granted are left out, so Android shows no dialog for them.
        if (!granted(p)) ask.add(p)
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<String>, res: IntArray) {
        super.onRequestPermissionsResult(code, perms, res)
        // Redraws the list so the icons show the answers just given, then continues once the
        // screen has resumed, so onResume does not take the next step as well.
        if (code == REQ) { refresh(); list.post { next() } }
    }

    /**
     * Every way out (the last step, "Plus tard" and the back button) passes through here, so
     * needed() returns false from then on.
     */
    private fun done() {
        Prefs(this).permsIntroSeen = true
        finish()
    }

    /**
     * Back counts as finishing the intro, the same as "Plus tard".
     */
    @Deprecated("API Activity") override fun onBackPressed() { done() }
}
