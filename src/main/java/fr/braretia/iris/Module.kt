package fr.braretia.iris

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URL
import java.net.URLEncoder

/**
 * Le lien vers le module caché. On peut l'atteindre :
 *  - en Wi-Fi (UDP pour le découvrir, HTTP pour lui envoyer les commandes), ou
 *  - en Bluetooth LE (cf. [ModuleBle]).
 * Les envois tournent sur un thread à part, jamais sur le fil UI.
 */
object Module {
    private const val TAG = "IrisModule"
    const val UDP_PORT = 4210
    const val DEFAULT_HOST = "192.168.4.1"
    const val LINK_BLE = 0
    const val LINK_WIFI = 1

    /** Commande à envoyer au module pour une carte, selon les réglages. */
    fun commandFor(p: Prefs, card: Card): String {
        val impulses = if (p.modulePulses) ModuleSignal.sequence(card, p.suitOrder, p.moduleSettings) else null
        val ssids = if (p.moduleSsid) ModuleSignal.ssidNames(card, p.moduleSsids) else emptyList()
        // The delay is stored in seconds and sent in milliseconds, e.g. 3 s becomes 3000.
        return ModuleSignal.command(p.moduleDelaySec * 1000, impulses, p.moduleOutputs,
            ssids, p.moduleSsidSec, p.moduleAntenna)
    }

    /** Envoie la commande de la carte (impulsions et/ou SSID selon les réglages). null = OK. */
    fun send(ctx: Context, card: Card, done: ((String?) -> Unit)? = null) =
        sendCommand(ctx, commandFor(Prefs(ctx), card), card.shortName, done)

    /** Envoie la commande d'arrêt « X ». */
    fun stop(ctx: Context, done: ((String?) -> Unit)? = null) =
        sendCommand(ctx, "X", "arrêt", done)

    /**
     * Cœur commun : route vers le lien choisi. Bluetooth : via [ModuleBle]. Wi-Fi : GET HTTP sur
     * l'hôte mémorisé, puis, en cas d'échec, recherche du module et nouvel essai sur l'hôte trouvé.
     * [done] reçoit le TEXTE D'ERREUR (null = succès), rappelé sur le fil principal.
     */
    private fun sendCommand(ctx: Context, cmd: String, what: String, done: ((String?) -> Unit)?) {
        val p = Prefs(ctx)
        val app = ctx.applicationContext           // le Thread ne doit rien tenir de l'activité
        Thread {
            val err = if (p.moduleLink == LINK_BLE) {
                ModuleBle.send(app, cmd)
            } else {
                // The command is URL-encoded, so characters such as spaces or '&' cannot break the
                // query string.
                val path = "/cmd?c=" + URLEncoder.encode(cmd, "UTF-8")
                var e = get(app, p.moduleHost, path)
                if (e != null) {
                    val found = find(app)
                    // The new host is saved and retried only if it differs from the one that just
                    // failed, so a single retry is made.
                    if (found != null && found != p.moduleHost) { p.moduleHost = found; e = get(app, found, path) }
                }
                e
            }
            Log.i(TAG, "envoi $what (${if (p.moduleLink == LINK_BLE) "Bluetooth" else p.moduleHost}) : ${err ?: "OK"}")
            // Without a callback the result is only logged.
            if (done != null) Handler(Looper.getMainLooper()).post { done(err) }
        }.start()
    }

    /**
     * Trouve le module : d'abord l'AP direct du module, puis par diffusion UDP sur le réseau
     * local. null = introuvable.
     */
    fun find(ctx: Context): String? {
        // get returns null on success, so a reply to /ping from the module's own access point wins
        // without any broadcast.
        if (get(ctx, DEFAULT_HOST, "/ping", 1200) == null) return DEFAULT_HOST
        return try {
            DatagramSocket().use { sock ->
                sock.broadcast = true
                sock.soTimeout = 1500
                val q = "IRIS?".toByteArray()
                // Diffusion limitée, plus l'adresse de diffusion de chaque interface active.
                val targets = mutableSetOf<InetAddress>()
                try { targets.add(InetAddress.getByName("255.255.255.255")) } catch (_: Exception) {}
                for (i in NetworkInterface.getNetworkInterfaces()) {
                    if (!i.isUp || i.isLoopback) continue
                    for (ia in i.interfaceAddresses) ia.broadcast?.let { targets.add(it) }
                }
                // Each probe goes out twice to every target because UDP may drop packets, and a
                // target that rejects the send is skipped.
                repeat(2) { targets.forEach { t ->
                    try { sock.send(DatagramPacket(q, q.size, t, UDP_PORT)) } catch (_: Exception) {} } }
                val buf = ByteArray(128)
                val p = DatagramPacket(buf, buf.size)
                // The 2500 ms limit bounds the whole wait, while each receive gives up after 1500
                // ms.
                val deadline = System.currentTimeMillis() + 2500
                while (System.currentTimeMillis() < deadline) {
                    // Any receive error, including a timeout, ends the search.
                    try { sock.receive(p) } catch (_: Exception) { break }
                    // Replies that do not start with this tag are ignored and the wait continues.
                    if (String(p.data, 0, p.length).startsWith("IRIS-MODULE"))
                        return p.address.hostAddress
                }
                null
            }
        } catch (e: Exception) { Log.w(TAG, "recherche : $e"); null }
    }

    /**
     * GET HTTP sur CHAQUE réseau Wi-Fi connu, puis sans réseau forcé. [timeout] (ms) vaut pour
     * chaque tentative. null = atteint (réponse 200), sinon le texte de la dernière erreur.
     */
    fun get(ctx: Context, host: String, path: String, timeout: Int = 2500): String? {
        val h = host.trim().removePrefix("http://").trimEnd('/')
        val url = URL("http://$h$path")
        var lastErr: String? = null
        // Réseaux Wi-Fi forcés, puis le réseau par défaut non forcé (null).
        for (net in wifiNetworks(ctx) + listOf<Network?>(null)) {
            try {
                val c = (net?.openConnection(url) ?: url.openConnection()) as HttpURLConnection
                c.connectTimeout = timeout; c.readTimeout = timeout
                c.useCaches = false
                val code = c.responseCode
                // For error codes the body usually cannot be read, so the message may carry only
                // the code.
                val b = try { c.inputStream.bufferedReader().readText() } catch (_: Exception) { "" }
                c.disconnect()
                if (code == 200) return null
                lastErr = "réponse $code $b"
            } catch (e: Exception) {
                lastErr = "${e.javaClass.simpleName}${e.message?.let { " : $it" } ?: ""}"
            }
        }
        return lastErr ?: "aucun réseau"
    }

    /** Les réseaux Wi-Fi connus ; vide en cas d'erreur. */
    private fun wifiNetworks(ctx: Context): List<Network> = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.allNetworks.filter {
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    } catch (_: Exception) { emptyList() }
}
