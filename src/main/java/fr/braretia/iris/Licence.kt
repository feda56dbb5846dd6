package fr.braretia.iris

import android.content.Context
import android.provider.Settings
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID

/**
 * Licence : 10 tours d'essai, puis une clé d'activation propre à l'appareil.
 *
 * La clé est la signature ECDSA (P-256, SHA-256) du code de l'appareil, écrite en Base32
 * (tirets permis) ; seule la clé publique est ici. L'état est gardé hors des préférences
 * « iris » (que le récepteur de test peut écrire) et la clé est revérifiée à chaque lecture.
 */
object Licence {
    const val TRIALS = 10
    /** Un tour payé peut finir de marquer pendant ce temps (armement 15 min, visionneuse 30 min). */
    private const val GRACE_MS = 30 * 60_000L
    private const val FILE = "licence"
    private const val PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAElaz0qvYBl1SbsttlnOhLnkTRoGo2e2MIPlyQ4mbEkt3BnHeBrKiqAoiDL9hlZ8RoZy+CLEjK4Cgy9dPJ6S6J8g=="

    private fun sp(ctx: Context) = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun isActivated(ctx: Context): Boolean =
        sp(ctx).getString("key", null)?.let { verify(deviceCode(ctx), it) } ?: false

    fun trialsLeft(ctx: Context): Int = (TRIALS - sp(ctx).getInt("used", 0)).coerceIn(0, TRIALS)

    /** Peut commencer un tour. */
    fun canUse(ctx: Context): Boolean = isActivated(ctx) || trialsLeft(ctx) > 0

    fun inTrial(ctx: Context): Boolean = !isActivated(ctx)

    /** Un tour commence (code accepté) : il compte pour l'essai, sauf appli activée. */
    fun useTrial(ctx: Context) {
        if (isActivated(ctx)) return
        val p = sp(ctx)
        p.edit().putInt("used", (p.getInt("used", 0) + 1).coerceAtMost(TRIALS))
            .putLong("lastTrial", System.currentTimeMillis()).apply()
    }

    /** Peut marquer une photo : droit d'usage, ou dernier tour d'essai payé il y a peu. */
    fun canMark(ctx: Context): Boolean {
        if (canUse(ctx)) return true
        val since = System.currentTimeMillis() - sp(ctx).getLong("lastTrial", 0L)
        return since in 0..GRACE_MS
    }

    /** Politique pure de PinLogic : un tour ne commence qu'avec le droit d'usage. */
    fun mayUse(activated: Boolean): Boolean = activated

    /** Code de l'appareil, stable : 16 caractères Base32. */
    fun deviceCode(ctx: Context): String {
        val p = sp(ctx)
        val id = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            ?: p.getString("id", null)
            ?: UUID.randomUUID().toString().also { p.edit().putString("id", it).apply() }
        val h = MessageDigest.getInstance("SHA-256").digest((ctx.packageName + ":" + id).toByteArray())
        return Base32.encode(h.copyOf(10))
    }

    /** Code lisible, par groupes de 4 : ABCD-EFGH-IJKL-MNOP. */
    fun format(code: String): String = code.chunked(4).joinToString("-")

    /** Active la clé si elle est faite pour cet appareil ; la garde alors. */
    fun activate(ctx: Context, key: String): Boolean {
        val k = key.uppercase().filter { it != '-' && !it.isWhitespace() }
        if (!verify(deviceCode(ctx), k)) return false
        sp(ctx).edit().putString("key", k).apply()
        return true
    }

    private fun verify(code: String, key: String): Boolean = try {
        val pub = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(android.util.Base64.decode(PUBLIC_KEY, android.util.Base64.DEFAULT)))
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(pub)
            update(code.toByteArray())
            verify(Base32.decode(key))
        }
    } catch (e: Exception) { false }
}
