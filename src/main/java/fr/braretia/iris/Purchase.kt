package fr.braretia.iris

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL

/**
 * Achat : ouvre le site de vente, puis peut réimporter automatiquement la clé achetée :
 * l'API du site est interrogée et la clé renvoyée est activée si elle correspond à l'appareil.
 */
object Purchase {

    const val SITE = "https://www.licence-vendor.example/licences/"
    private const val API = "https://www.licence-vendor.example/licences/api.php?a=cle&code="

    /** URL de la page de vente, préremplie avec le code de cet Iris. */
    fun buyUrl(ctx: Context): String =
        SITE + "?code=" + Licence.format(Licence.deviceCode(ctx))

    /**
     * Renvoie la clé retournée par l'API, ou null si la réponse n'en contient pas.
     * Parsing minimal (pas de bibliothèque JSON) sur la réponse de api.php?a=cle.
     */
    fun parseKey(json: String): String? {
        return Regex("\"cle\"\\s*:\\s*\"([A-Z2-7-]+)\"")
            .find(json)?.groupValues?.get(1)
    }

    /**
     * Interroge l'API et active la clé renvoyée pour cet appareil. Bloquant réseau : à
     * appeler hors du thread UI. Retourne true si l'Iris a été (ré)activée ; false si
     * aucune clé, activation refusée ou réseau indisponible.
     */
    fun fetchAndActivate(ctx: Context): Boolean {
        val json = try {
            val code = Licence.deviceCode(ctx)
            val c = URL(API + code).openConnection() as HttpURLConnection
            c.connectTimeout = 8000
            c.readTimeout = 8000
            if (c.responseCode != 200) "" else
                c.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) { return false }
        return try {
            val key = parseKey(json) ?: return false
            Licence.activate(ctx, key)
        } catch (e: Exception) { false }
    }
}
