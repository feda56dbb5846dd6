package fr.braretia.iris

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.widget.RemoteViews

/**
 * Le dossier des notes sur l'écran d'accueil : une icône de dossier et son nom
 * ([Prefs.docFolderName]) ; le toucher ouvre la liste des documents (NoteActivity).
 */
class NoteFolderWidget : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        for (id in ids) draw(ctx, mgr, id)
    }

    companion object {
        /** API 26+ uniquement (épinglage dans le lanceur). */
        fun supported(ctx: Context) =
            Build.VERSION.SDK_INT >= 26 &&
                AppWidgetManager.getInstance(ctx).isRequestPinAppWidgetSupported

        /** Demande au lanceur de poser le dossier ; faux s'il refuse. */
        fun pin(ctx: Context): Boolean =
            try {
                AppWidgetManager.getInstance(ctx)
                    .requestPinAppWidget(ComponentName(ctx, NoteFolderWidget::class.java), null, null)
            } catch (_: Exception) { false }

        /** Rafraîchit les dossiers posés (leur nom a pu changer). */
        fun updateAll(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx)
            for (id in mgr.getAppWidgetIds(ComponentName(ctx, NoteFolderWidget::class.java))) draw(ctx, mgr, id)
        }

        private fun draw(ctx: Context, mgr: AppWidgetManager, widgetId: Int) {
            val v = RemoteViews(ctx.packageName, R.layout.note_widget)
            v.setImageViewBitmap(R.id.note_icon, folderIcon(144))
            v.setTextViewText(R.id.note_label, Prefs(ctx).docFolderName.take(24))
            // Code 300 : à part des notes (100 à 103 pour l'épinglage, 200 à 203 pour les ouvrir).
            val tap = PendingIntent.getActivity(
                ctx, 300, NoteActivity.folderIntent(ctx),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            v.setOnClickPendingIntent(R.id.note_root, tap)
            mgr.updateAppWidget(widgetId, v)
        }

        /** Un dossier à la manière des lanceurs : quatre petites icônes de notes sur un carré voilé. */
        private fun folderIcon(size: Int): Bitmap {
            val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val c = Canvas(out)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            paint.color = 0x66FFFFFF
            c.drawRoundRect(RectF(0f, 0f, size.toFloat(), size.toFloat()), size * 0.24f, size * 0.24f, paint)
            paint.alpha = 255
            val note = NoteActivity.icon(size)
            // Seules les 72 unités du centre de l'icône (sur 108) se voient.
            val inset = (size * 18f / 108f).toInt()
            val src = Rect(inset, inset, size - inset, size - inset)
            val cell = size * 0.34f
            val gap = size * 0.1f
            val m = (size - 2 * cell - gap) / 2
            for (k in 0 until 4) {
                val x = m + (k % 2) * (cell + gap)
                val y = m + (k / 2) * (cell + gap)
                c.drawBitmap(note, src, RectF(x, y, x + cell, y + cell), paint)
            }
            note.recycle()
            return out
        }
    }
}
