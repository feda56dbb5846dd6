/*
 * Shows a home-screen widget for one note: the note's title under a rounded icon that opens that
 * note when tapped. pin() asks the launcher to place a widget and gives it a callback broadcast
 * carrying the note index. When that broadcast returns, onReceive stores which note the new widget
 * shows under the key "w<widgetId>" in a private preferences file and draws it. Later, onUpdate
 * and updateAll redraw every widget from that mapping, and onDeleted removes the keys of deleted
 * widgets.
 */
package fr.braretia.iris

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews

/**
 * Un raccourci (widget) placé sur l'écran d'accueil : toucher l'icône ouvre la note.
 * On dessine l'icône nous-mêmes dans un bitmap.
 */
class NoteWidget : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // The system calls this for new widgets and periodic refreshes; each widget is rebuilt
        // from its stored note index.
        for (id in ids) draw(ctx, mgr, id)
    }

    override fun onDeleted(ctx: Context, ids: IntArray) {
        val ed = sp(ctx).edit()
        // Without these removals, a deleted widget's key would stay in the preferences file
        // indefinitely.
        for (id in ids) ed.remove("w$id")
        ed.apply()
    }

    /** Signal interne (posé par la PendingIntent de requestPinAppWidget ci-dessous). */
    override fun onReceive(ctx: Context, intent: Intent) {
        // The pin callback is recognised by its action alone; every other broadcast goes to super,
        // which dispatches the standard update and delete callbacks.
        if (intent.action == ACTION_PINNED) {
            val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
            val doc = intent.getIntExtra("doc", -1)
            // Both extras must be present: the widget id comes from the launcher when the pin
            // succeeds, and the note index comes from pin().
            if (id != -1 && doc >= 0) {
                sp(ctx).edit().putInt("w$id", doc).apply()
                AppWidgetManager.getInstance(ctx).also { draw(ctx, it, id) }
            }
        } else super.onReceive(ctx, intent)
    }

    companion object {
        private const val ACTION_PINNED = "fr.braretia.iris.NOTE_PINNED"
        private fun sp(ctx: Context) =
            ctx.getSharedPreferences("note_widgets", Context.MODE_PRIVATE)

        /** API 26+ uniquement (épinglage dans le lanceur). */
        fun supported(ctx: Context) =
            Build.VERSION.SDK_INT >= 26 &&
                AppWidgetManager.getInstance(ctx).isRequestPinAppWidgetSupported

        /** Demande au lanceur d'EPINGLER un raccourci vers cette note. */
        fun pin(ctx: Context, doc: Int): Boolean {
            // Returns false when pinning is impossible: below API 26, when the launcher does not
            // support it, or when the request throws.
            if (Build.VERSION.SDK_INT < 26) return false
            val mgr = AppWidgetManager.getInstance(ctx)
            if (!mgr.isRequestPinAppWidgetSupported) return false
            // The request code doc + 100 gives each note its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes its extras. The intent is mutable on API 31+ so the
            // launcher can add the widget id extra to it.
            val cb = PendingIntent.getBroadcast(
                ctx, doc + 100,
                Intent(ctx, NoteWidget::class.java).setAction(ACTION_PINNED).putExtra("doc", doc),
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
            )
            return try {
                mgr.requestPinAppWidget(ComponentName(ctx, NoteWidget::class.java), null, cb)
            } catch (_: Exception) { false }
        }

        /** Rafraîchit tous les widgets posés. */
        fun updateAll(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx)
            // Returns the ids of every widget of this provider that is currently placed, so a
            // title change shows up on all of them.
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, NoteWidget::class.java))
            for (id in ids) draw(ctx, mgr, id)
        }

        private fun draw(ctx: Context, mgr: AppWidgetManager, widgetId: Int) {
            // A widget with no stored key falls back to note 0, and any out-of-range value is
            // clamped, so a stored 7 becomes 3.
            val doc = sp(ctx).getInt("w$widgetId", 0).coerceIn(0, 3)
            // A missing or blank title is shown as "Note", and the label is cut to 24 characters.
            val title = Prefs(ctx).docs.getOrNull(doc)?.title?.takeIf { it.isNotBlank() }
                ?: "Note"
            val v = RemoteViews(ctx.packageName, R.layout.note_widget)
            // L'icône est PEINTE dans un bitmap (pas de référence à une ressource attr).
            v.setImageViewBitmap(R.id.note_icon, roundIcon(144))
            v.setTextViewText(R.id.note_label, title.take(24))
            // The request code 200 + doc keeps taps on different notes apart, while widgets for
            // the same note share one PendingIntent.
            val tap = PendingIntent.getActivity(
                ctx, 200 + doc, NoteActivity.intent(ctx, doc),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            v.setOnClickPendingIntent(R.id.note_root, tap)
            // The whole RemoteViews replaces the widget's previous content.
            mgr.updateAppWidget(widgetId, v)
        }

        /** L'icône de l'appli, rendue dans un bitmap aux coins arrondis. */
        private fun roundIcon(size: Int): android.graphics.Bitmap {
            val src = NoteActivity.icon(size)
            val out = android.graphics.Bitmap.createBitmap(size, size,
                android.graphics.Bitmap.Config.ARGB_8888)
            val c = android.graphics.Canvas(out)
            val path = android.graphics.Path()
            // The corner radius is 24% of the side, so a 144 px bitmap gets corners of 34.56 px.
            // The clip confines all later drawing to that shape.
            path.addRoundRect(android.graphics.RectF(0f, 0f, size.toFloat(), size.toFloat()),
                size * 0.24f, size * 0.24f, android.graphics.Path.Direction.CW)
            c.clipPath(path)
            // L'icône adaptative est dessinée sur 108 unités dont seules les 72 du centre
            // sont visibles : on recadre au centre.
            val inset = size * 18f / 108f
            c.drawBitmap(src, android.graphics.Rect(inset.toInt(), inset.toInt(),
                    (size - inset).toInt(), (size - inset).toInt()),
                android.graphics.RectF(0f, 0f, size.toFloat(), size.toFloat()),
                android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG))
            // src is no longer needed once drawn into out. Only out is returned.
            src.recycle()
            return out
        }
    }
}
