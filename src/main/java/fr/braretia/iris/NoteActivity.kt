package fr.braretia.iris

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Icon
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.DateFormat
import java.util.Date

/**
 * Un écran de notes tout simple, celui que voit le spectateur : le document demandé, la balise
 * {MOT} remplacée par le dernier mot choisi (rien tant qu'aucun mot n'est choisi), daté de
 * quelques heures en arrière si l'antidatage est actif.
 * Ouvert sans document (le dossier posé sur l'écran d'accueil), il liste les documents.
 */
class NoteActivity : Activity() {

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val p = Prefs(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(22), px(26), px(22), px(30))
        }
        if (intent.hasExtra(EXTRA_DOC)) showDoc(root, p, intent.getIntExtra(EXTRA_DOC, 0).coerceIn(0, Docs.COUNT - 1))
        else showFolder(root, p)
        setContentView(ScrollView(this).apply {
            setBackgroundColor(PAPER)
            isFillViewport = true
            addView(root)
        })
        // Barres claires, icônes sombres : l'allure d'une appli de notes ordinaire.
        window.statusBarColor = PAPER
        window.navigationBarColor = PAPER
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
    }

    private fun px(v: Int) = Ui.px(this, v)

    /** La date montrée : maintenant, ou maintenant moins les heures d'antidatage. */
    private fun shownDate(p: Prefs): String {
        val at = System.currentTimeMillis() - (if (p.docPredate) p.docPredateHours * 3_600_000L else 0L)
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(at))
    }

    private fun text(root: LinearLayout, s: String, size: Float, color: Int, bold: Boolean = false) =
        TextView(this).apply {
            text = s
            textSize = size
            setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
            root.addView(this)
        }

    private fun showDoc(root: LinearLayout, p: Prefs, doc: Int) {
        val d = p.docs[doc]
        // Retour au dossier, comme dans une appli de notes.
        text(root, "‹ " + p.docFolderName, 16f, ACCENT).apply {
            setPadding(0, 0, 0, px(18))
            setOnClickListener { finish() }
        }
        text(root, d.title, 26f, INK, bold = true)
        text(root, shownDate(p), 13f, GREY).setPadding(0, px(4), 0, px(16))
        // Sans mot choisi, les balises disparaissent (Docs.blank) : rien ne trahit le tour.
        val word = p.lastWord
        text(root, if (word == null) Docs.blank(d.text) else Docs.plain(d.text, word), 17f, INK)
            .setLineSpacing(0f, 1.3f)
    }

    private fun showFolder(root: LinearLayout, p: Prefs) {
        text(root, p.docFolderName, 30f, INK, bold = true).setPadding(0, 0, 0, px(14))
        val date = shownDate(p)
        p.docs.forEachIndexed { i, d ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, px(12), 0, px(12))
                setOnClickListener { startActivity(intent(this@NoteActivity, i)) }
            }
            text(row, d.title.ifBlank { "Note" }, 17f, INK, bold = true)
            text(row, date, 13f, GREY)
            root.addView(row)
            root.addView(View(this).apply { setBackgroundColor(RULE) }, LinearLayout.LayoutParams(-1, 1))
        }
    }

    companion object {
        const val EXTRA_DOC = "doc"
        private const val PAPER = 0xFFFFFCF4.toInt()
        private const val INK = 0xFF1C1C1E.toInt()
        private const val GREY = 0xFF8E8E93.toInt()
        private const val RULE = 0xFFE3DED2.toInt()
        private const val ACCENT = 0xFFD19A00.toInt()

        /** Ouvre le document [doc] (0..3). L'action est posée : un raccourci épinglé l'exige. */
        fun intent(ctx: Context, doc: Int): Intent =
            Intent(ctx, NoteActivity::class.java).setAction(Intent.ACTION_VIEW)
                .putExtra(EXTRA_DOC, doc.coerceIn(0, Docs.COUNT - 1))

        /** Ouvre le dossier : la liste des documents. */
        fun folderIntent(ctx: Context): Intent =
            Intent(ctx, NoteActivity::class.java).setAction(Intent.ACTION_VIEW)

        /** Le lanceur accepte-t-il qu'une appli y épingle un raccourci ? */
        fun pinSupported(ctx: Context): Boolean =
            ctx.getSystemService(ShortcutManager::class.java)?.isRequestPinShortcutSupported == true

        /** Demande au lanceur d'épingler un raccourci vers le document [doc] ; faux s'il refuse. */
        fun pin(ctx: Context, doc: Int): Boolean {
            val sm = ctx.getSystemService(ShortcutManager::class.java) ?: return false
            if (!sm.isRequestPinShortcutSupported) return false
            val title = Prefs(ctx).docs.getOrNull(doc)?.title?.takeIf { it.isNotBlank() } ?: "Note"
            val info = ShortcutInfo.Builder(ctx, "note$doc")
                .setShortLabel(title.take(24))
                .setIcon(Icon.createWithAdaptiveBitmap(icon(216)))
                .setIntent(intent(ctx, doc))
                .build()
            return try { sm.requestPinShortcut(info, null) } catch (_: Exception) { false }
        }

        /**
         * L'icône des notes, peinte sans Context sur le repère 108 des icônes adaptatives : le fond
         * remplit tout le carré, le bloc-notes tient dans les 72 unités du centre. Une image neuve à
         * chaque appel : l'appelant peut la libérer.
         */
        fun icon(size: Int): Bitmap {
            val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val c = Canvas(out)
            val u = size / 108f
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            p.shader = LinearGradient(0f, 0f, 0f, size.toFloat(),
                0xFFFFD54F.toInt(), 0xFFFFB300.toInt(), Shader.TileMode.CLAMP)
            c.drawRect(0f, 0f, size.toFloat(), size.toFloat(), p)
            p.shader = null
            // La feuille, puis sa reliure en haut.
            p.color = 0xFFFFFDF6.toInt()
            c.drawRoundRect(RectF(34 * u, 28 * u, 74 * u, 80 * u), 4 * u, 4 * u, p)
            p.color = 0xFFE09A00.toInt()
            c.drawRoundRect(RectF(34 * u, 28 * u, 74 * u, 38 * u), 4 * u, 4 * u, p)
            c.drawRect(34 * u, 33 * u, 74 * u, 38 * u, p)
            // Les lignes d'écriture.
            p.color = 0xFFC9C1B0.toInt()
            p.strokeWidth = 2.2f * u
            for (k in 0 until 5) {
                val y = (46 + k * 7) * u
                c.drawLine(40 * u, y, if (k == 4) 58 * u else 68 * u, y, p)
            }
            return out
        }
    }
}
