package fr.braretia.iris

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Test automatisé : applique une série de réglages reçus en extras SANS passer par l'écran,
 * ou lance l'import de post-it depuis un fichier (extra "importPostit").
 */
class TestPrefsReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // Sans l'option de test activée, on n'écrit RIEN.
        if (!Prefs(ctx).testAdb) {
            Log.i("IrisZoom", "Test : réglages refusés (désactivé)"); return
        }
        // Import de post-it(s) depuis un fichier : délégué à PostItImportActivity ; le chemin
        // du fichier est transmis en extra.
        intent.getStringExtra("importPostit")?.let {
            ctx.startActivity(Intent(ctx, PostItImportActivity::class.java)
                .putExtra("path", it)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        // Tout autre extra est un réglage de test écrit dans les préférences.
        val e = ctx.getSharedPreferences("iris", Context.MODE_PRIVATE).edit()
        val extras = intent.extras ?: return
        for (k in extras.keySet()) when (val v = extras.get(k)) {
            is Boolean -> e.putBoolean(k, v)
            is Int -> e.putInt(k, v)
            is String -> e.putString(k, v)
        }
        e.commit()
        Prefs(ctx)
        Log.i("IrisZoom", "Test : réglages ${extras.keySet()}")
    }

}
