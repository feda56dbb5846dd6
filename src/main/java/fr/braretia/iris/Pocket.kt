package fr.braretia.iris

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.util.Log

/**
 * Imprimantes de poche : reconnaissance des marques, recherche des imprimantes sur le
 * bluetooth jumelé et le Wi-Fi Direct, et appli fabricant installée.
 */
object Pocket {

    /** Une marque de poche : nom humain, mots-clés pour la RECONNAITRE (nom du périphérique),
     *  mots-clés pour l’ENVOI SYSTÈME (nom/appli du destinataire). */
    class Brand(val key: String, val label: String, val device: List<String>,
                val app: List<String>)

    /** Le catalogue. */
    val BRANDS = listOf(
        Brand("sprocket", "HP Sprocket", listOf("sprocket"), listOf("sprocket")),
        Brand("canon", "Canon (Ivy, Zoemini, Selphy)",
            listOf("canon", "ivy", "zoemini", "selphy", "mini photo printer"),
            listOf("canon", "selphy")),
        Brand("kodak", "Kodak (Step, Mini)", listOf("kodak", "step printer", "step touch",
            "smile"), listOf("kodak")),
        Brand("polaroid", "Polaroid (Hi-Print, Zip)", listOf("polaroid", "hi-print", "hiprint",
            "zip mobile"), listOf("polaroid")),
        Brand("instax", "Fujifilm Instax", listOf("instax"), listOf("instax")),
        Brand("xiaomi", "Xiaomi", listOf("xiaomi", "mi portable photo", "mijia"),
            listOf("xiaomi", "mijia", "mi home")),
        Brand("phomemo", "Phomemo", listOf("phomemo"), listOf("phomemo")),
        Brand("liene", "Liene", listOf("liene"), listOf("liene")),
        Brand("hprt", "HPRT", listOf("hprt"), listOf("hprt", "heyphoto"))
    )

    /** Reconnaît une marque à PARTIR DU NOM du périphérique (bluetooth ou recherche Wi-Fi). */
    fun brandOf(name: String?): Brand? {
        /**
         * Keywords are lowercase, so the name is lowercased; a null or blank name recognises no
         * brand.
         */
        val n = name?.lowercase()?.trim().orEmpty()
        if (n.isEmpty()) return null
        /**
         * Brands are tried in list order and the first match wins. A keyword must start the name
         * or follow a non-letter: "ivy" matches "canon ivy" but not "privy".
         */
        return BRANDS.firstOrNull { b ->
            b.device.any { d -> Regex("(^|[^a-z])" + Regex.escape(d)).containsMatchIn(n) }
        }
    }

    /**
     * Permissions à demander, fonction de l’Android. Wi-Fi Direct a besoin de « appareils à
     * proximité » (API 33+) ou de la localisation (avant) ; le bluetooth a besoin de
     * « appareils à proximité » (API 31+).
     */
    fun permissions(): Array<String> = buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.BLUETOOTH_CONNECT)
            add(Manifest.permission.NEARBY_WIFI_DEVICES)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add(Manifest.permission.BLUETOOTH_CONNECT)
            add(Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }.toTypedArray()

    /** Un périphérique entrevu. */
    class Found(val name: String, val via: String, val brand: Brand?)

    /**
     * Le bluetooth JUMELÉ : les imprimantes de poche reconnues parmi les appareils jumelés.
     * SecurityException sans la permission — on renvoie alors une liste vide.
     */
    fun bonded(ctx: Context): List<Found> {
        return try {
            val mgr = ctx.getSystemService(BluetoothManager::class.java)
            val adapter = mgr?.adapter
            // Unnamed devices are dropped, and only recognised brands are kept.
            adapter?.bondedDevices.orEmpty().mapNotNull { d ->
                val nm = d.name ?: return@mapNotNull null
                Found(nm, "Bluetooth", brandOf(nm))
            }.filter { it.brand != null }
        } catch (e: SecurityException) {
            emptyList()
        }
    }

    /**
     * Le Wi-Fi Direct : on CHERCHE les pairs autour de soi et on ne garde que ceux qui
     * ressemblent à une imprimante (par nom reconnu, ou catégorie « imprimante » du
     * périphérique). Rend la fonction d’arrêt.
     */
    fun discoverP2p(ctx: Context, onFound: (Found) -> Unit): () -> Unit {
        // With no manager or a failed initialize, a no-op stop function is returned, so callers
        // can always call it.
        val p2p = ctx.getSystemService(WifiP2pManager::class.java) ?: return { }
        val channel = try { p2p.initialize(ctx, ctx.mainLooper, null) } catch (e: Exception) { null }
            ?: return { }
        val seen = HashSet<String>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                try {
                    p2p.requestPeers(channel) { peers ->
                        for (d in peers.deviceList) {
                            // Every peers-changed broadcast re-requests the full list; the seen
                            // set keyed by device address reports each peer only once per
                            // discovery.
                            if (!seen.add(d.deviceAddress)) continue
                            val b = brandOf(d.deviceName)
                            // A primary device type starting with "3-" is category 3, printers, in
                            // the Wi-Fi Direct device type scheme; unnamed brands still pass this
                            // way.
                            val printer = b != null ||
                                (d.primaryDeviceType?.startsWith("3-") == true)
                            if (printer) onFound(Found(d.deviceName, "Wi-Fi Direct", b))
                        }
                    }
                } catch (e: SecurityException) { /* permission à venir */ }
            }
        }
        val filter = IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
        // The export flag only exists from API 33; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            ctx.registerReceiver(receiver, filter)
        }
        try {
            // A discovery failure is only logged; the receiver stays registered until the returned
            // function runs.
            p2p.discoverPeers(channel, null)
        } catch (e: Exception) {
            Log.i("IrisZoom", "Wi-Fi Direct : ${e.message}")
        }
        // Each step swallows its own error, so stopping twice or after a partial start never
        // throws.
        return {
            try { ctx.unregisterReceiver(receiver) } catch (e: Exception) { }
            try { p2p.stopPeerDiscovery(channel, null) } catch (e: Exception) { }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                try { channel.close() } catch (e: Exception) { }
        }
    }

    /**
     * Si l’appli fabricant est INSTALLÉE, son nom de paquet, sinon null. On interroge ce que
     * le système accepte pour partager une image, et on cherche le nom de l’appli de la
     * marque dans ses entrées.
     */
    fun appFor(ctx: Context, brandKey: String): String? {
        val brand = BRANDS.firstOrNull { it.key == brandKey } ?: return null
        val pm = ctx.packageManager
        // MATCH_DEFAULT_ONLY keeps only activities that an implicit share intent can actually
        // start.
        val apps = pm.queryIntentActivities(
            Intent(Intent.ACTION_SEND).setType("image/jpeg"),
            PackageManager.MATCH_DEFAULT_ONLY
        )
        val hit = apps.firstOrNull { ri ->
            val pkg = ri.activityInfo.packageName.lowercase()
            val label = ri.loadLabel(pm).toString().lowercase()
            // Substring match on package name or label; the first matching activity wins, and its
            // package name is returned in original case.
            brand.app.any { pkg.contains(it) || label.contains(it) }
        }
        return hit?.activityInfo?.packageName
    }
}
