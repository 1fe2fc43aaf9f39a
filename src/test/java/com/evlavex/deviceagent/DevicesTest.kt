/*
 * Exercises the Dispositivos flow of MainViewModel and the helpers beneath it under Robolectric.
 * It covers Bluetooth scanning over shadowed bonded devices, manual IP entries, persisted
 * selection, upload through HwAgentServer, DeviceInfo.toJson, NetworkScanner parsing and
 * normalising, and SelectionStore. Bluetooth permissions are granted before each test, and the
 * main looper is drained after each one and on every waitUntil poll, so that posted work runs. A
 * second MainViewModel on the same application shows which state is read back from storage.
 */
package com.evlavex.deviceagent

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.evlavex.deviceagent.data.ConfigStore
import com.evlavex.deviceagent.data.DeviceInfo
import com.evlavex.deviceagent.data.SelectionStore
import com.evlavex.deviceagent.data.StateStore
import com.evlavex.deviceagent.scan.NetworkScanner
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Dispositivos tab: Escanear, Agregar manual, selection over a restart, Enviar (jobs 4-7). */
@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

    @After
    fun drain() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Device i gets address 00:11:22:33:44:0i, so addresses stay well formed only up to ten
     * devices. A non-null class int is turned into a BluetoothClass through its int constructor,
     * called by reflection.
     */
    private fun bonded(vararg devices: Pair<String, Int?>) {
        val set = devices.mapIndexed { i, (name, cls) ->
            ShadowBluetoothDevice.newInstance("00:11:22:33:44:0$i").also { d ->
                shadowOf(d).setName(name)
                if (cls != null) shadowOf(d).setBluetoothClass(
                    ReflectionHelpers.callConstructor(BluetoothClass::class.java, ClassParameter.from(Int::class.javaPrimitiveType, cls))
                )
            }
        }.toSet<BluetoothDevice>()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(set)
    }

    /**
     * Starts a scan and waits up to 10 seconds, draining the looper each poll, until scanning is
     * false.
     */
    private fun scanned(vm: MainViewModel): MainViewModel {
        vm.scanDevices()
        waitUntil(10_000) { drain(); !vm.scanning }
        return vm
    }

    @Test
    fun scanListsPairedBluetoothDevicesByTypeThenName() {
        // 0x0680: major IMAGING with the printer bit; the others are classified by name.
        bonded("Zebra" to 0x0680, "Balanza caja" to null, "Lector barcode" to null, "Thermal 58" to null, "Auriculares" to null)
        // The expected order sorts by type, then name: bluetooth, printer, scale, scanner. Index 2
        // is Zebra, the first bonded device, which is why its address ends in :00.
        val vm = scanned(MainViewModel(app))
        assertEquals(
            listOf("bluetooth Auriculares", "printer Thermal 58", "printer Zebra", "scale Balanza caja", "scanner Lector barcode"),
            vm.discoveredDevices.map { "${it.type} ${it.name}" }
        )
        assertEquals("BT:00:11:22:33:44:00", vm.discoveredDevices[2].localId)
        assertEquals("Escaneo completado: 5 dispositivo(s)", vm.toastMessage)
    }

    @Test
    fun manualAddMakesPrinterOrBiometricAndIgnoresInputWithoutHost() {
        val vm = MainViewModel(app)
        // An empty name becomes "Impresora de red host:port". Port 4370 gives a biometric ZKLAN
        // entry, while 9100 gives an IP printer.
        vm.addManualIp("127.0.0.1:9100", "")
        vm.addManualIp("127.0.0.1:4370", "Reloj")
        // Input with no host, such as ":9100" or blanks, adds nothing.
        vm.addManualIp(":9100", "x")
        vm.addManualIp("  ", "x")
        assertEquals(
            listOf("IP:127.0.0.1:9100 printer Impresora de red 127.0.0.1:9100", "ZKLAN:127.0.0.1:4370 biometric Reloj"),
            vm.manualDevices.map { "${it.localId} ${it.type} ${it.name}" }
        )
        // Every manual add is also selected.
        assertEquals(setOf("IP:127.0.0.1:9100", "ZKLAN:127.0.0.1:4370"), vm.selectedIds)
    }

    @Test
    fun selectionAndManualDevicesSurviveRestart() {
        bonded("Printer BT" to null, "Scanner BT" to null)
        val vm = scanned(MainViewModel(app))
        // Selects both scanned devices, then deselects the second one (:01).
        vm.addAllDetected()
        vm.unselectDevice("BT:00:11:22:33:44:01")
        vm.addManualIp("127.0.0.1:9101", "Caja")
        vm.addManualIp("127.0.0.1:9102", "")
        vm.unselectDevice("IP:127.0.0.1:9102")

        // A fresh view model must restore state from storage. The deselected manual entry 9102
        // disappears from manualDevices, while the selected scanned printer returns through the
        // selected snapshot.
        val again = MainViewModel(app)
        assertEquals(setOf("BT:00:11:22:33:44:00", "IP:127.0.0.1:9101"), again.selectedIds)
        assertEquals(listOf("IP:127.0.0.1:9101"), again.manualDevices.map { it.localId })
        assertEquals(listOf("printer Caja", "printer Printer BT"), again.selectedDevicesSnapshot().map { "${it.type} ${it.name}" })
    }

    @Test
    fun sendPushesSelectedDevicesRetryingBusyAndOpensStatus() = HwAgentServer().use { s ->
        val pushes = AtomicInteger()
        s.on("/hw_agent/heartbeat") { JSONObject().put("ok", true) }
        s.on("/hw_agent/devices") {
            // The first push answers busy with retry_after_sec 0.2 and every later push succeeds,
            // so exactly two calls are expected.
            if (pushes.getAndIncrement() == 0) JSONObject().put("status", "busy").put("retry_after_sec", 0.2) else JSONObject().put("ok", true)
        }
        ConfigStore(app).save(ConfigStore(app).load().copy(baseUrl = s.url, agentId = 7, token = "tok"))
        val vm = MainViewModel(app)
        vm.addManualIp("127.0.0.1:9100", "Caja")
        vm.uploadSelectedDevices()
        // uploading is already true when uploadSelectedDevices returns.
        assertTrue(vm.uploading)
        waitUntil(10_000) { drain(); !vm.uploading }

        val calls = s.callsTo("/hw_agent/devices")
        assertEquals(2, calls.size)
        assertEquals("tok", calls[1].params.getString("token"))
        val dev = calls[1].params.getJSONArray("devices").getJSONObject(0)
        assertEquals(listOf("IP:127.0.0.1:9100", "printer", "Caja", "127.0.0.1:9100"), listOf("local_id", "type", "name", "ip_port").map(dev::getString))
        // DevicesScreen opens Estado when uploading ends with a new lastDevicesPushOk.
        assertTrue(vm.lastDevicesPushOk.isNotBlank())
        // The push time is stored in StateStore as well as held by the view model.
        assertEquals(vm.lastDevicesPushOk, StateStore(app).lastDevicesPushOk)
        assertEquals("Se guardaron y subieron 1 dispositivo(s).", vm.toastMessage)
    }

    @Test
    fun sendRefusedWithoutAgentOrSelection() = HwAgentServer().use { s ->
        val vm = MainViewModel(app)
        vm.addManualIp("127.0.0.1:9100", "")
        // With no stored agent, the upload fails before any request and the toast is copied into
        // lastError.
        vm.uploadSelectedDevices()
        waitUntil(10_000) { drain(); !vm.uploading }
        assertEquals("No se pudo subir dispositivos: Primero registra el agente (Agent ID/Token).", vm.toastMessage)
        assertEquals(vm.toastMessage, vm.lastError)

        ConfigStore(app).save(ConfigStore(app).load().copy(baseUrl = s.url, agentId = 7, token = "tok"))
        // clearAll empties the selection, so the second attempt fails on the selection check.
        // Neither attempt reaches the server, not even for a heartbeat.
        vm.clearAll()
        vm.uploadSelectedDevices()
        waitUntil(10_000) { drain(); !vm.uploading }
        assertEquals("No se pudo subir dispositivos: No hay dispositivos seleccionados para subir.", vm.toastMessage)
        assertEquals("", vm.lastDevicesPushOk)
        assertTrue(s.calls.isEmpty())
    }

    @Test
    fun toJsonFillsEndpointForTcpAndLanOnly() {
        val tcp = DeviceInfo(
            "IP:127.0.0.1:9100", "printer", "P", iface = "TCP",
            capabilities = mapOf("ip" to "printer.local", "none" to null, "list" to listOf(1, 2))
        ).toJson()
        assertEquals(listOf("127.0.0.1", "127.0.0.1", "127.0.0.1:9100", "9100"), listOf("ip", "ip_address", "ip_port", "tcp_port").map(tcp::getString))
        assertFalse(tcp.has("host") || tcp.has("port"))
        val caps = tcp.getJSONObject("capabilities")
        assertEquals(listOf("printer.local", "9100", "127.0.0.1:9100", "[1, 2]"), listOf("ip", "tcp_port", "ip_port", "list").map(caps::getString))
        assertTrue(caps.has("none") && caps.isNull("none"))

        // An explicit ipPort goes out as given; lan adds host and port.
        val lan = DeviceInfo("ZKLAN:127.0.0.2:4370", "biometric", "B", iface = "lan", ipPort = "127.0.0.3:4371").toJson()
        assertEquals(listOf("127.0.0.2", "4370", "127.0.0.3:4371"), listOf("host", "port", "ip_port").map(lan::getString))

        // A plain label as local id: the endpoint comes from ipPort.
        val label = DeviceInfo("Caja", "printer", "P", iface = "tcp", ipPort = "127.0.0.1:9101").toJson()
        assertEquals(listOf("127.0.0.1", "9101"), listOf("ip", "tcp_port").map(label::getString))

        val bt = DeviceInfo("BT:00:11:22:33:44:55", "printer", "B", iface = "bluetooth", status = "paired").toJson()
        // A bluetooth device gets none of the endpoint keys, only these six fields.
        assertEquals(setOf("local_id", "type", "name", "interface", "status", "capabilities"), bt.keys().asSequence().toSet())
    }

    @Test
    fun parseHostPortAndNormalizeDevice() {
        // The prefix up to the first colon is dropped whatever its case, and spaces are trimmed. A
        // missing port gives null, an empty first value falls back to the second argument, and no
        // host at all gives null.
        assertEquals("127.0.0.1" to 4370, NetworkScanner.parseHostPort("zklan:127.0.0.1:4370"))
        assertEquals("printer.local" to null, NetworkScanner.parseHostPort("TCP: printer.local"))
        assertEquals("127.0.0.1" to 9101, NetworkScanner.parseHostPort("IP:", "127.0.0.1:9101"))
        assertNull(NetworkScanner.parseHostPort(" ", ":9100"))

        // Port 4370 turns a generic network device into a biometric on lan. A bare IP becomes a
        // tcp printer on port 9100, and a bluetooth device comes back equal to the input.
        val zk = NetworkScanner.normalizeDevice(DeviceInfo("IP:127.0.0.1:4371", "network", "Reloj"))
        assertEquals(listOf("IP:127.0.0.1:4371", "biometric", "lan", "127.0.0.1:4371", "Reloj"), listOf(zk.localId, zk.type, zk.iface, zk.ipPort, zk.name))
        val bare = NetworkScanner.normalizeDevice(DeviceInfo("127.0.0.1", "unknown", "X"))
        assertEquals(listOf("127.0.0.1", "printer", "tcp", "127.0.0.1:9100"), listOf(bare.localId, bare.type, bare.iface, bare.ipPort))
        val bt = DeviceInfo("BT:00:11:22:33:44:55", "scanner", "S", iface = "bluetooth")
        assertEquals(bt, NetworkScanner.normalizeDevice(bt))
    }

    @Test
    fun selectionStoreRoundTripAndBadEntries() {
        val store = SelectionStore(app)
        val devices = listOf(
            NetworkScanner.buildBiometricDevice("127.0.0.1", 4370, displayName = "Reloj"),
            DeviceInfo("BT:00:11:22:33:44:55", "scale", "Balanza", "bluetooth", status = "paired", capabilities = mapOf("bluetooth" to true, "n" to null)),
        )
        // The round trip must keep every field, including a null capability value; the empty
        // enabled id is dropped on save or load.
        store.saveManualDevices(devices)
        assertEquals(devices, store.loadManualDevices())
        store.saveEnabledIds(setOf("b", "a", ""))
        assertEquals(setOf("a", "b"), store.loadEnabledIds())

        // Raw values under the store's keys test tolerant loading. Entries with an empty name,
        // with no local_id, or that are not objects are skipped, and unparsable enabled ids load
        // as an empty set.
        app.getSharedPreferences("evlavex_device_agent_prefs", 0).edit()
            .putString("selected_devices_json", """[{"local_id":"IP:127.0.0.1:9100","name":""},{"name":"x"},7,{"local_id":"IP:127.0.0.1:9101","name":"P"}]""")
            .putString("enabled_ids_json", "not json").commit()
        assertEquals(listOf("IP:127.0.0.1:9101"), store.loadSelectedDevicesSnapshot().map { it.localId })
        assertEquals(emptySet<String>(), store.loadEnabledIds())
    }
}
