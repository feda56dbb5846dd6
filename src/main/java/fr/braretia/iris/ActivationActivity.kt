package fr.braretia.iris

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Écran d'activation : le code de l'appareil, l'achat d'une clé, sa récupération
 * automatique ou son collage à la main, et le contact pour en demander une.
 */
class ActivationActivity : Activity() {

    private lateinit var status: TextView

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        Tr.init(this)
        val code = Licence.format(Licence.deviceCode(this))
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(px(18), px(36), px(18), px(24))

        root.addView(Ui.card(this).apply {
            addView(Ui.title(context, "Activation",
                "M12.65,10C11.83,7.67 9.61,6 7,6c-3.31,0 -6,2.69 -6,6s2.69,6 6,6c2.61,0 4.83,-1.67 5.65,-4H17v4h4v-4h2v-4H12.65zM7,14c-1.1,0 -2,-0.9 -2,-2s0.9,-2 2,-2 2,0.9 2,2 -0.9,2 -2,2z"))
            addView(Ui.hint(context, "Code de cet appareil (à donner pour obtenir la clé) :"))
            addView(TextView(context).apply {
                text = code
                textSize = 22f
                setTextColor(Ui.GOLD)
                typeface = Typeface.MONOSPACE
                gravity = Gravity.CENTER
                setTextIsSelectable(true)
                setPadding(0, px(6), 0, px(6))
            })
        })

        root.addView(Ui.primary(this, "Acheter une clé") {
            open(Intent(Intent.ACTION_VIEW, Uri.parse(Purchase.buyUrl(this))))
        }, Ui.buttonParams(this))
        root.addView(Ui.secondary(this, "J'ai acheté : récupérer ma clé") {
            status.text = Tr.s("Recherche de votre clé…")
            // Réseau : hors du thread de l'interface.
            Thread {
                val ok = Purchase.fetchAndActivate(this)
                runOnUiThread { done(ok, Tr.s("Aucune clé trouvée pour cet appareil (achat fait ? réseau ?)")) }
            }.start()
        }, Ui.buttonParams(this).apply { topMargin = px(10) })

        val field = EditText(this).apply {
            hint = Tr.s("Collez votre clé ici")
            setTextColor(Ui.TEXT)
            setHintTextColor(Ui.SUB)
            typeface = Typeface.MONOSPACE
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        status = TextView(this).apply { textSize = 14f; setTextColor(Ui.GOLD); setPadding(0, px(6), 0, 0) }
        root.addView(Ui.card(this).apply {
            addView(Ui.title(context, "J'ai une clé",
                "M19,3h-4.18C14.4,1.84 13.3,1 12,1s-2.4,0.84 -2.82,2H5c-1.1,0 -2,0.9 -2,2v14c0,1.1 0.9,2 2,2h14c1.1,0 2,-0.9 2,-2V5c0,-1.1 -0.9,-2 -2,-2zM12,3c0.55,0 1,0.45 1,1s-0.45,1 -1,1 -1,-0.45 -1,-1 0.45,-1 1,-1z"))
            addView(field)
            addView(Ui.primary(context, "Activer") {
                val key = field.text.toString().trim()
                if (key.isEmpty()) status.text = Tr.s("Collez d'abord la clé reçue.")
                else done(Licence.activate(this@ActivationActivity, key),
                    Tr.s("Clé refusée : elle ne correspond pas à cet appareil."))
            }, Ui.buttonParams(context).apply { topMargin = px(10) })
            addView(status)
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(12); bottomMargin = px(12) })

        val mail = getString(R.string.activation_contact_mail)
        val phone = getString(R.string.activation_contact_phone)
        root.addView(Ui.card(this).apply {
            addView(Ui.title(context, "Demander une clé",
                "M20,4H4c-1.1,0 -2,0.9 -2,2v12c0,1.1 0.9,2 2,2h16c1.1,0 2,-0.9 2,-2V6c0,-1.1 -0.9,-2 -2,-2zM20,8l-8,5 -8,-5V6l8,5 8,-5v2z"))
            addView(Ui.hint(context, "Le code de l'appareil est joint au message."))
            addView(Ui.secondary(context, "Par e-mail : " + mail) {
                open(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$mail"))
                    .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.activation_mail_subject))
                    .putExtra(Intent.EXTRA_TEXT, Tr.s("Code de l'appareil : ") + code))
            }, Ui.buttonParams(context))
            addView(Ui.secondary(context, "Par SMS : " + getString(R.string.activation_contact_phone_display)) {
                open(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone"))
                    .putExtra("sms_body", Tr.s("Code de l'appareil : ") + code))
            }, Ui.buttonParams(context).apply { topMargin = px(10) })
        })

        root.addView(Ui.secondary(this, "Vidéo : activer la licence") {
            HelpActivity.open(this, 1)
        }, Ui.buttonParams(this))

        setContentView(ScrollView(this).apply {
            setBackgroundColor(Ui.BG)
            isFillViewport = true
            addView(root)
        })
        window.statusBarColor = Ui.BG
        window.navigationBarColor = Ui.BG
    }

    private fun done(ok: Boolean, refused: String) {
        if (!ok) { status.text = refused; return }
        Toast.makeText(this, Tr.s("Activée : merci !"), Toast.LENGTH_LONG).show()
        finish()
    }

    private fun open(i: Intent) {
        try { startActivity(i) } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, Tr.s("Aucune appli pour ouvrir ceci."), Toast.LENGTH_SHORT).show()
        }
    }

    private fun px(v: Int) = Ui.px(this, v)

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Sans droit d'usage, Retour ferme toute l'application (sinon l'accueil y ramènerait).
        if (!Licence.canUse(this)) finishAffinity() else super.onBackPressed()
    }
}
