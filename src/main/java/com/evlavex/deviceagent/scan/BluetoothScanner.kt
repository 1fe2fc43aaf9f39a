/*
 * Lists paired Bluetooth Classic devices and discovers nearby ones, turning each into a DeviceInfo
 * with id "BT:<address>", a guessed kind and a capability map. A discovery scan registers one
 * broadcast receiver, kept in the receiver field. stopDiscovery cancels the adapter scan and
 * unregisters that receiver. It runs before each new scan, when the scan finishes and on every
 * startup failure. buildDeviceInfo passes the device's name and class to classifyDevice, and the
 * kind it returns decides which capability flags are added.
 */
package com.evlavex.deviceagent.scan

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.evlavex.deviceagent.data.DeviceInfo

/**
 * Escaner de Bluetooth Classic.
 *
 * Los dispositivos se identifican como "BT:<address>" y su
 * transport_kind es "bluetooth".
 */
class BluetoothScanner(private val context: Context) {

    /**
     * Null when the device has no Bluetooth adapter; each public method checks this before using
     * it.
     */
    private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * Non-null only between a successful registerReceiver in startDiscovery and the next
     * stopDiscovery.
     */
    private var receiver: BroadcastReceiver? = null

    fun isBluetoothEnabled(): Boolean = adapter?.isEnabled == true

    /**
     * Devuelve dispositivos ya emparejados (bonded), sin hacer discovery.
     */
    @SuppressLint("MissingPermission")
    fun getPairedDevices(): List<DeviceInfo> {
        val bt = adapter ?: return emptyList()
        return try {
            // Reading bonded devices or their addresses can throw SecurityException when Bluetooth
            // permission is missing; that case yields an empty list.
            bt.bondedDevices.map { buildDeviceInfo(it, status = "paired") }
        } catch (_: SecurityException) {
            emptyList()
        }
    }

    /**
     * Escanea dispositivos cercanos via Bluetooth Classic. Los resultados
     * se entregan via callback en el hilo principal. Llamar stopDiscovery()
     * o esperar a onFinished para cerrar.
     */
    @SuppressLint("MissingPermission")
    fun startDiscovery(
        onDeviceFound: (DeviceInfo) -> Unit,
        onFinished: () -> Unit,
        onError: (String) -> Unit
    ) {
        val bt = adapter
        if (bt == null) { onError("Bluetooth no disponible"); return }
        if (!bt.isEnabled) { onError("Bluetooth está desactivado"); return }

        // Clears any earlier scan and receiver so that repeated calls never leave a second
        // receiver registered.
        stopDiscovery()

        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        val r = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val dev: BluetoothDevice? =
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        if (dev != null) {
                            // A SecurityException while building one device's info drops only that
                            // device; the scan goes on.
                            try {
                                onDeviceFound(buildDeviceInfo(dev, status = "discovered"))
                            } catch (_: SecurityException) { }
                        }
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                        // The receiver is removed before onFinished runs, so the callback can call
                        // startDiscovery again without a stale receiver.
                        stopDiscovery()
                        onFinished()
                    }
                }
            }
        }
        // Set before registering so that a failed register can reset it to null and stopDiscovery
        // does not unregister a receiver that was never registered.
        receiver = r
        try {
            context.registerReceiver(r, filter)
        } catch (e: Exception) {
            receiver = null
            onError("No se pudo registrar receiver: ${e.message}")
            return
        }
        try {
            // A false return means the adapter did not start scanning. The receiver is then
            // removed and only onError fires; onFinished is never called on this path.
            if (!bt.startDiscovery()) {
                stopDiscovery()
                onError("No se pudo iniciar discovery")
            }
        } catch (e: Exception) {
            stopDiscovery()
            onError("Error iniciando discovery: ${e.message}")
        }
    }

    fun stopDiscovery() {
        try {
            if (adapter?.isDiscovering == true) {
                adapter.cancelDiscovery()
            }
        } catch (_: Exception) { }
        // Unregister errors, such as a receiver that is already gone, are ignored, and the field
        // is still cleared.
        receiver?.let {
            try { context.unregisterReceiver(it) } catch (_: Exception) { }
        }
        receiver = null
    }

    @SuppressLint("MissingPermission")
    private fun buildDeviceInfo(dev: BluetoothDevice, status: String): DeviceInfo {
        val address = dev.address
        // Falls back to the address when the name is null, blank or unreadable. A name of "  "
        // becomes the address.
        val name = runCatching { dev.name }.getOrNull()?.takeIf { it.isNotBlank() } ?: address
        val cls = runCatching { dev.bluetoothClass }.getOrNull()
        val deviceKind = classifyDevice(name, cls)
        // Both print flags are true only for kind "printer". Every device gets the transport and
        // bluetooth_spp entries whatever its kind.
        val capabilities = mutableMapOf<String, Any?>(
            "connect" to "bluetooth",
            "connection" to "bluetooth",
            "transport" to "bluetooth",
            "address" to address,
            "bluetooth" to true,
            "bluetooth_address" to address,
            "bluetooth_spp" to true,
            "raw_print_supported" to deviceKind.equals("printer", ignoreCase = true),
            "print_supported" to deviceKind.equals("printer", ignoreCase = true)
        )
        if (deviceKind.equals("scanner", ignoreCase = true)) {
            capabilities["scanner_supported"] = true
            capabilities["barcode_scanner"] = true
            capabilities["device_event_supported"] = true
        }
        if (deviceKind.equals("scale", ignoreCase = true)) {
            capabilities["scale_supported"] = true
            capabilities["weight_supported"] = true
            capabilities["device_event_supported"] = true
        }
        if (cls != null) {
            // Stores the raw deviceClass integer, and only when the class could be read.
            capabilities["bluetooth_class"] = cls.deviceClass
        }
        return DeviceInfo(
            localId = "BT:$address",
            type = deviceKind,
            name = name,
            iface = "bluetooth",
            status = status,
            capabilities = capabilities
        )
    }

    /**
     * Clasifica un dispositivo Bluetooth como impresora, escáner, balanza
     * o genérico Bluetooth, usando el BluetoothClass (major IMAGING con
     * bit de impresora o escáner) y heurística por nombre.
     */
    private fun classifyDevice(name: String, cls: BluetoothClass?): String {
        val lname = name.lowercase()
        // A missing class gives 0 for both values, so neither class test can match and the name
        // alone decides the kind.
        val deviceClass = cls?.deviceClass ?: 0
        val major = cls?.majorDeviceClass ?: 0
        // Bit tests count only when the major class is IMAGING. The code treats 0x40 as the
        // scanner bit and 0x80 as the printer bit.
        val scannerByMajor = major == BluetoothClass.Device.Major.IMAGING &&
                (deviceClass and 0x40) != 0
        val printerByMajor = major == BluetoothClass.Device.Major.IMAGING &&
                (deviceClass and 0x80) != 0
        // Branches are checked in order and match substrings of the lowercased name. "Barcode POS"
        // therefore becomes "printer", because "pos" is tested before "barcode".
        return when {
            // Nombres típicos de impresoras térmicas.
            lname.contains("printer") ||
                lname.contains("impresora") ||
                lname.contains("pos") ||
                lname.contains("thermal") ||
                lname.contains("receipt") ||
                printerByMajor -> "printer"

            // Reached only when no printer test matched. "scan" already covers "scanner".
            lname.contains("scanner") ||
                lname.contains("scan") ||
                lname.contains("barcode") ||
                lname.contains("bar code") ||
                lname.contains("lector") ||
                lname.contains("codigo") ||
                lname.contains("código") ||
                scannerByMajor -> "scanner"

            // Scales are detected by name only; no class bit is checked for them.
            lname.contains("scale") ||
                lname.contains("weight") ||
                lname.contains("balanza") ||
                lname.contains("bascula") ||
                lname.contains("báscula") ||
                lname.contains("peso") ->
                "scale"

            else -> "bluetooth"
        }
    }

    /** Devuelve true si el adaptador existe. */
    fun isBluetoothAvailable(): Boolean = adapter != null
}
