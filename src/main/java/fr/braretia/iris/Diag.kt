/*
 * Keeps a diagnostic log as one string in the "iris" shared preferences: start replaces it with a
 * timestamped title, add appends a line, and each write keeps only the last 3000 characters.
 */
package fr.braretia.iris

import android.content.Context

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Journal de diagnostic, gardé dans les préférences et limité aux 3000 derniers caractères. */
object Diag {
    private const val KEY = "diagRing"
    fun start(ctx: Context, title: String) {
        put(ctx, SimpleDateFormat("dd/MM HH:mm:ss", Locale.FRANCE).format(Date()) + " · " + title)
    }
    fun add(ctx: Context, line: String) {
        val cur = get(ctx)
        put(ctx, if (cur.isEmpty()) line else "$cur\n$line")
    }
    fun get(ctx: Context): String = ctx.getSharedPreferences("iris", Context.MODE_PRIVATE).getString(KEY, "") ?: ""
    private fun put(ctx: Context, s: String) {
        // commit writes synchronously, so the next get sees this text.
        ctx.getSharedPreferences("iris", Context.MODE_PRIVATE).edit().putString(KEY, s.takeLast(3000)).commit()
    }
}
