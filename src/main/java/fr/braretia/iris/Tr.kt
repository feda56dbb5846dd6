package fr.braretia.iris

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.os.Build

/**
 * Traducteur de l'interface (chaîne française du code -> anglais).
 *
 * Le code source reste en français ; l'affichage est traduit À L'EXÉCUTION.
 *
 * Source de la table : assets/lang/en.tsv ("français<TAB>anglais" par ligne ; \n
 * = saut de ligne). Les clés contenant "{}" sont des modèles dont les "{}" capturent
 * n'importe quel texte ; les clés de plus de 4 caractères terminées par une espace
 * servent de préfixes.
 *
 * En français, aucune table n'est chargée et l'interface reste celle d'origine.
 */
object Tr {

    private var map: Map<String, String> = emptyMap()
    @Volatile var lang: String = "fr"
        private set
    @Volatile private var ready = false
    // Motifs avec "{}" (segments regex-échappés, groupes = captures), construits par use().
    private var patterns: List<Pair<Regex, String>> = emptyList()
    // Préfixes terminés par une espace, triés du plus long au plus court.
    private var prefixes: List<Map.Entry<String, String>> = emptyList()

    /** Détermine la langue (celle de l'appli sur Android 13+, sinon celle du système) et charge la table si anglais. */
    fun init(ctx: Context) {
        if (ready && ctx !is Activity) return
        val code = if (Build.VERSION.SDK_INT >= 33) {
            ctx.getSystemService(LocaleManager::class.java)
                ?.applicationLocales?.get(0)?.language
        } else null
        val want = if ((code ?: ctx.resources.configuration.locale.language) == "fr") "fr" else "en"
        ready = true
        if (want == this.lang && (want == "fr" || map.isNotEmpty())) return
        map = if (want == "fr") emptyMap() else
            try {
                parse(ctx.assets.open("lang/en.tsv").bufferedReader().readText())
            } catch (e: Exception) { emptyMap() }
        use(map)
        lang = want
    }

    /** Installe une table de traduction et (re)construit les motifs et les préfixes. */
    fun use(m: Map<String, String>) {
        map = m
        patterns = m.filterKeys { "{}" in it }.map { (k, v) ->
            val re = k.split("{}").joinToString("(.*)") { Regex.escape(it) }.toRegex()
            re to v
        }
        prefixes = m.entries.filter { it.key.endsWith(" ") && it.key.length > 4 }
            .sortedByDescending { it.key.length }
    }

    /** Parcourt le TSV ("français<TAB>anglais", \n échappés). */
    fun parse(t: String): Map<String, String> {
        val m = LinkedHashMap<String, String>()
        for (line in t.lineSequence()) {
            if (!line.contains('\t')) continue
            val p = line.split('\t', limit = 2)
            m[p[0].replace("\\n", "\n")] = p[1].replace("\\n", "\n")
        }
        return m
    }

    /** Traduit une chaîne : entrée exacte, puis modèle "{}", puis préfixe ; sinon inchangée. */
    fun s(fr: String): String {
        if (map.isEmpty()) return fr
        map[fr]?.let { return it }
        for ((re, pat) in patterns) {
            val g = re.matchEntire(fr)?.groupValues ?: continue
            var out = pat
            for (x in g.drop(1)) out = out.replaceFirst("{}", x)
            return out
        }
        val p = prefixes.firstOrNull { fr.startsWith(it.key) } ?: return fr
        return p.value + fr.substring(p.key.length)
    }
}
