/*
 * Builds the welcome screen in code as one vertical column inside a scroll view: a medallion, a
 * title, a description card, a free-trial card shown only before activation, then two buttons and
 * a version line. The EXTRA_ABOUT flag and the Licence checks decide both the main button's label
 * and where the user goes afterwards. Pressing the main button always records that the welcome was
 * seen and closes this screen. Back follows the same rule as the button: without About and without
 * the right to use the app, it closes the app.
 */
package fr.braretia.iris

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Écran d'accueil : présentation, état de l'essai gratuit et accès
 * à l'aide en vidéo.
 */
class WelcomeActivity : Activity() {

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Called first, so that every Tr.s lookup further down comes after it.
        Tr.init(this)
        // Read once here and again in onBackPressed. It defaults to false when the extra is
        // absent.
        val fromAbout = intent.getBooleanExtra(EXTRA_ABOUT, false)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER_HORIZONTAL
        root.setPadding(px(18), px(36), px(18), px(24))

        // Icône du logiciel sur le médaillon du magicien
        val medallion = FrameLayout(this)
        // The 124 px circle sits in a 128 px frame. The 36 px icon added next is pinned to the
        // bottom-end corner, so it overlaps the circle's edge.
        medallion.addView(ImageView(this).apply {
            setImageBitmap(Ui.magicianCircle(context, px(124)))
        }, FrameLayout.LayoutParams(px(124), px(124)))
        medallion.addView(ImageView(this).apply {
            setImageBitmap(Ui.appIcon(context, px(36)))
        }, FrameLayout.LayoutParams(px(36), px(36)).apply { gravity = Gravity.END or Gravity.BOTTOM })
        root.addView(medallion, LinearLayout.LayoutParams(px(128), px(128)).apply { bottomMargin = px(18) })

        root.addView(TextView(this).apply {
            text = getString(R.string.welcome_title)
            textSize = 26f
            setTextColor(Ui.TEXT)
            gravity = Gravity.CENTER
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setPadding(0, 0, 0, px(16))
        })

        root.addView(Ui.card(this).apply {
            addView(TextView(context).apply {
                this.text = getString(R.string.welcome_text)
                textSize = 16f
                setTextColor(Ui.TEXT)
                setLineSpacing(0f, 1.2f)
            })
        })

        // The trial card appears only before activation.
        if (!Licence.isActivated(this)) {
            root.addView(Ui.card(this).apply {
                val left = Licence.trialsLeft(this@WelcomeActivity)
                // The title always shows the full count of 10. The remaining count appears in the
                // body text below.
                addView(Ui.title(context, Tr.s("Essai gratuit : {} tours offerts").replace("{}", "10"),
                    "M12.65,10C11.83,7.67 9.61,6 7,6c-3.31,0 -6,2.69 -6,6s2.69,6 6,6c2.61,0 4.83,-1.67 5.65,-4H17v4h4v-4h2v-4H12.65zM7,14c-1.1,0 -2,-0.9 -2,-2s0.9,-2 2,-2 2,0.9 2,2 -0.9,2 -2,2z"))
                addView(TextView(context).apply {
                    // Each "{}" is replaced after the translation lookup. For example, with left =
                    // 3 the text reads "… 3 tours …" followed by "3 / 10". With left at 0 or
                    // below, the used-up message is shown instead.
                    text = if (left > 0) (Tr.s("Vous pouvez faire {} tours gratuitement, sans clé. Ensuite, une clé d'activation personnelle sera nécessaire (Administration > À propos, ou écran Activation).").replace("{}", left.toString())
                        + "\n\n" + Tr.s("Tours gratuits restants : ") + left + " / 10")
                    else Tr.s("Les {} tours gratuits ont été utilisés : activez Imael Vision pour continuer.").replace("{}", "10")
                    textSize = 16f
                    setTextColor(Ui.TEXT)
                    setLineSpacing(0f, 1.2f)
                })
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(12) })
        }

        // The label is "Continuer" when opened from About, when activated, or when no trials are
        // left. Only a first visit with trials remaining gets the trial label.
        root.addView(Ui.primary(this,
            if (fromAbout || Licence.isActivated(this) || Licence.trialsLeft(this) <= 0) "Continuer" else Tr.s("Commencer l'essai gratuit")) {
            Prefs(this).welcomeSeen = true
            // This screen finishes in every case. The activation screen opens only outside About
            // when the app cannot be used, so the user never comes back here with Back.
            if (!fromAbout && !Licence.canUse(this)) {
                // Essais épuisés et pas de licence : écran d'activation.
                startActivity(Intent(this, ActivationActivity::class.java))
            }
            finish()
        },
            Ui.buttonParams(this).apply { topMargin = px(10) })

        root.addView(Ui.secondary(this, "Aide en vidéo (installation, licence, autorisations…)") {
            HelpActivity.open(this)
        },
            Ui.buttonParams(this).apply { topMargin = px(10) })

        root.addView(TextView(this).apply {
            text = "Version " + Ui.version(context) + "  ·  " + getString(R.string.admin_copyright)
            textSize = 12f
            setTextColor(Ui.SUB)
            gravity = Gravity.CENTER
            setPadding(0, px(20), 0, 0)
        })

        setContentView(ScrollView(this).apply {
            setBackgroundColor(Ui.BG)
            // Stretches the root to the viewport height, so short content is still laid out over
            // the full screen.
            isFillViewport = true
            addView(root)
        })
        window.statusBarColor = Ui.BG
        window.navigationBarColor = Ui.BG
    }

    private fun px(v: Int) = Ui.px(this, v)

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Hors « À propos » et sans droit d'usage, Retour ferme toute l'application.
        if (!intent.getBooleanExtra(EXTRA_ABOUT, false) && !Licence.canUse(this)) {
            // Closes this activity and the ones beneath it in the task that share its affinity,
            // instead of only going back one step.
            finishAffinity()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        /** Drapeau : accueil ouvert depuis « À propos ». */
        const val EXTRA_ABOUT = "about"
    }
}
