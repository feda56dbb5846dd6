package fr.braretia.iris

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.os.Build
import android.widget.RemoteViews

/**
 * Widgets d'emplacement de Doc : une icône ronde et le titre du Doc en dessous.
 * Une classe de widget par emplacement (quatre), chacune liée à son index.
 */
object DocWidgets {
    val PROVIDERS: List<Class<out Base>> = listOf(Doc1::class.java, Doc2::class.java, Doc3::class.java, Doc4::class.java)

    /**
     * index picks the slot in Prefs.docs; each subclass fixes it, from 0 for Doc1 to 3 for Doc4.
     */
    open class Base(private val index: Int) : AppWidgetProvider() {
        override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
            for (id in ids) mgr.updateAppWidget(id, views(ctx, index))
        }
    }
    class Doc1 : Base(0)
    class Doc2 : Base(1)
    class Doc3 : Base(2)
    class Doc4 : Base(3)

    /**
     * The result is a new ARGB bitmap, so pixels outside the circle stay transparent. With a 160
     * px icon the radius is 80 × 0.94 = 75.2 px.
     */
    private fun round(b: Bitmap): Bitmap {
        val r = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(r)
        val cx = b.width / 2f
        val cy = b.height / 2f
        // Rond légèrement en retrait du bord de l'image.
        val radius = (b.width / 2f) * 0.94f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        c.drawCircle(cx, cy, radius, paint)
        return r
    }

    fun views(ctx: Context, i: Int): RemoteViews {
        val doc = Prefs(ctx).docs[i]
        val rv = RemoteViews(ctx.packageName, R.layout.widget_doc)
        rv.setImageViewBitmap(R.id.doc_icon, round(NoteActivity.icon(160)))
        rv.setTextViewText(R.id.doc_title, doc.title.ifBlank { "Note" })
        // Request code i + 100 gives each slot its own PendingIntent, so FLAG_UPDATE_CURRENT does
        // not replace another slot's intent.
        val pi = PendingIntent.getActivity(
            ctx, i + 100, NoteActivity.intent(ctx, i),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        rv.setOnClickPendingIntent(R.id.doc_root, pi)
        return rv
    }

    /** Réécrit les widgets déjà placés. */
    fun updateAll(ctx: Context) {
        val mgr = AppWidgetManager.getInstance(ctx) ?: return
        // The position in PROVIDERS is used as the slot index, so the list order must match the
        // index each Base subclass passes.
        PROVIDERS.forEachIndexed { i, cls ->
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, cls))
            if (ids.isNotEmpty()) mgr.updateAppWidget(ids, views(ctx, i))
        }
    }

    fun pinSupported(ctx: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AppWidgetManager.getInstance(ctx)?.isRequestPinAppWidgetSupported == true

    /** Demande au lanceur d'ajouter le widget du slot [i]. Vrai si le lanceur prend la
     *  demande — l'ajout effectif passe par sa confirmation. */
    fun pin(ctx: Context, i: Int): Boolean {
        // requestPinAppWidget needs API 26. Any exception from the launcher is reported as false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            AppWidgetManager.getInstance(ctx).requestPinAppWidget(ComponentName(ctx, PROVIDERS[i]), null, null)
        } catch (e: Exception) {
            false
        }
    }
}
