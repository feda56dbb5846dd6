/*
 * Sends a text command to a Bluetooth Low Energy peripheral by writing its UTF-8 bytes, followed
 * by a 0x04 byte, in chunks to one characteristic of one service. send checks permissions and the
 * adapter, then tries the stored device address first. If that fails, it scans for a device
 * advertising the service, stores its address and writes there. Both scan and write block the
 * calling thread on a CountDownLatch while Android scan and GATT callbacks do the work. This can
 * take up to the scan timeout plus twelve seconds per write attempt. Failures come back as reason
 * strings, and null means success.
 */
package fr.braretia.iris

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Envoi de commandes au Connecteur Wifi par Bluetooth Low Energy.
 *
 * La ligne de commande, terminée par 0x04 (EOT), est écrite par morceaux
 * sur la caractéristique COMMAND du service SERVICE.
 */
object ModuleBle {
    private const val TAG = "IrisModule"

    val SERVICE: UUID = UUID.fromString("6e1f0001-7a3c-4b8e-9c1d-1215c0de0a26")
    val COMMAND: UUID = UUID.fromString("6e1f0002-7a3c-4b8e-9c1d-1215c0de0a26")

    /** Envoie une ligne de commande.
        Retourne null si tout est parti, sinon le motif. */
    fun send(ctx: Context, command: String): String? {
        if (!hasPermissions(ctx)) return Tr.s("autorisation Bluetooth refusée")
        val manager = ctx.getSystemService(BluetoothManager::class.java)
        val adapter = manager?.adapter
            ?: return Tr.s("pas de Bluetooth sur ce téléphone")
        if (!adapter.isEnabled) return Tr.s("Bluetooth éteint")

        val prefs = Prefs(ctx)
        // The payload for "AB" is the three bytes 0x41 0x42 0x04.
        val payload = command.toByteArray(Charsets.UTF_8) + byteArrayOf(0x04)

        // Adresse mémorisée : on essaie d'abord sans scan. Le scan ne sert qu'à la
        // première fois et quand le module connu ne répond plus.
        if (prefs.moduleBle.isNotEmpty()) {
            // Any exception from getRemoteDevice or write becomes the reason string, so a
            // malformed or stale stored address still falls through to scanning.
            val motif = try {
                val device = adapter.getRemoteDevice(prefs.moduleBle)
                write(ctx, device, payload)
            } catch (e: Exception) {
                e.toString()
            }
            if (motif == null) return null
            Log.i(TAG, "BLE : module connu injoignable ($motif), nouvelle recherche")
        }

        val device = scan(ctx)
            ?: return Tr.s("connecteur introuvable (allumé ? à moins de 10 m ?)")
        // The address is stored before writing, so a device found by scanning is remembered even
        // if the write then fails.
        prefs.moduleBle = device.address
        return write(ctx, device, payload)
    }

    /** Cherche le premier module annonçant le service, pendant au plus timeoutMs. */
    fun scan(ctx: Context, timeoutMs: Long = 6000): BluetoothDevice? {
        val manager = ctx.getSystemService(BluetoothManager::class.java)
        val scanner = manager?.adapter?.bluetoothLeScanner ?: return null
        // The latch is released by the first matching result or by a scan failure, so await
        // returns early in both cases, and device stays null on failure or timeout.
        val found = CountDownLatch(1)
        var device: BluetoothDevice? = null
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                if (device == null) {
                    device = result.device
                    found.countDown()
                }
            }

            override fun onScanFailed(errorCode: Int) {
                Log.w(TAG, "BLE : recherche impossible ($errorCode)")
                found.countDown()
            }
        }
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE)).build()
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        try {
            scanner.startScan(listOf(filter), settings, callback)
        } catch (e: Exception) {
            Log.w(TAG, "BLE : $e")
            return null
        }
        // The await result is ignored, because a timeout is recognised by device still being null.
        found.await(timeoutMs, TimeUnit.MILLISECONDS)
        try {
            scanner.stopScan(callback)
        } catch (e: Exception) {
        }
        return device
    }

    private fun write(ctx: Context, dev: BluetoothDevice, payload: ByteArray): String? {
        val done = CountDownLatch(1)
        // The result stays at this default unless a callback replaces it, and only next() sets it
        // to null, after the last chunk is confirmed.
        var problem: String? = Tr.s("pas de réponse du connecteur")
        var gatt: BluetoothGatt? = null

        val callback = object : BluetoothGattCallback() {
            // offset counts the bytes already handed to writeCharacteristic. charge is the chunk
            // size, starting at 20, which is the default 23-byte ATT MTU minus its 3-byte header.
            var offset = 0
            var charge = 20

            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        // If the MTU request cannot be started, discovery begins at once with
                        // 20-byte chunks; otherwise onMtuChanged continues the sequence.
                        if (!g.requestMtu(247)) g.discoverServices()
                    }

                    // A disconnect from the peer also releases the latch, keeping whatever reason
                    // is current.
                    BluetoothProfile.STATE_DISCONNECTED -> done.countDown()
                }
            }

            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
                // An MTU of 247 gives 244-byte chunks, and an MTU of 23 gives 20. The status is
                // not checked.
                charge = (mtu - 3).coerceIn(20, 500)
                g.discoverServices()
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                val command = g.getService(SERVICE)?.getCharacteristic(COMMAND)
                if (command == null) {
                    problem = Tr.s("ce n'est pas un Connecteur Wifi Imael Vision")
                    finish(g)
                    return
                }
                next(g, command)
            }

            override fun onCharacteristicWrite(
                g: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int
            ) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    problem = "écriture refusée ($status)"
                    finish(g)
                    return
                }
                next(g, characteristic)
            }

            fun next(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
                // This is reached from onCharacteristicWrite once the final chunk has been
                // acknowledged, because the default write type waits for a response.
                if (offset >= payload.size) {
                    problem = null
                    finish(g)
                    return
                }
                // With a 50-byte payload and charge 20, the chunks are 0–20, 20–40 and 40–50, and
                // the following call sees offset 50 and finishes.
                val next = minOf(payload.size, offset + charge)
                ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                ch.value = payload.copyOfRange(offset, next)
                offset = next
                if (!g.writeCharacteristic(ch)) {
                    problem = "écriture impossible"
                    finish(g)
                }
            }

            private fun finish(g: BluetoothGatt) {
                try {
                    g.disconnect()
                } catch (e: Exception) {
                }
                done.countDown()
            }
        }

        // autoConnect false asks for a direct connection to this device rather than waiting for it
        // to appear.
        gatt = dev.connectGatt(ctx, false, callback, BluetoothDevice.TRANSPORT_LE)
            ?: return Tr.s("connexion Bluetooth impossible")
        // Twelve seconds covers the whole exchange; on timeout the no-response reason is returned
        // whatever problem holds.
        val termine = done.await(12, TimeUnit.SECONDS)
        try {
            // The client is closed on every path after the wait, including timeouts.
            gatt.close()
        } catch (e: Exception) {
        }
        return if (termine) problem else Tr.s("pas de réponse du connecteur")
    }

    // ── permissions ───────────────────────────────────────────────────────

    fun permissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /**
     * This is true only when every permission in the list is granted, so send refuses to start if
     * even one is missing.
     */
    fun hasPermissions(ctx: Context): Boolean = permissions().all {
        ctx.checkSelfPermission(it) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }
}
