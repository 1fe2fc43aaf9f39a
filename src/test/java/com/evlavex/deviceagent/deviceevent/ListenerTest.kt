/*
 * Runs Bluetooth line listeners that device profiles define against a bonded Robolectric device,
 * feeds text into its RFCOMM socket through a pipe, and checks the device events recorded by a
 * loopback HwAgentServer. Setup bonds one device and keeps the socket's feeder and input stream.
 * Each test then either starts the whole service or wires DeviceProfileManager,
 * DeviceEventDispatcher and ProfileListenerManager by hand through listenTo. Listeners only
 * enqueue events; flush(api) is what posts them, so the hand-wired tests call flush inside their
 * waits. tearDown shares the stop flag, manager and feeder with the tests and stops them in an
 * order that lets blocked listener reads return.
 */
package com.evlavex.deviceagent.deviceevent

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.evlavex.deviceagent.HwAgentServer
import com.evlavex.deviceagent.ServiceHost
import com.evlavex.deviceagent.data.AgentConfigData
import com.evlavex.deviceagent.data.ConfigStore
import com.evlavex.deviceagent.data.SelectionStore
import com.evlavex.deviceagent.net.EvlavexApi
import com.evlavex.deviceagent.net.OdooJsonRpcClient
import com.evlavex.deviceagent.profile.DeviceProfileManager
import com.evlavex.deviceagent.service.AgentForegroundService
import com.evlavex.deviceagent.waitUntil
import java.io.InputStream
import java.io.PipedOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Job 18: Bluetooth line listeners from device profiles, their lines turned into device events and
 * sent to /hw_agent/device_event. The device is Robolectric's shadow; its socket's input is fed.
 */
@RunWith(RobolectricTestRunner::class)
class ListenerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = HwAgentServer()
    private val mac = "AA:BB:CC:DD:EE:FF"
    /**
     * Serves as the profile key, the id enabled in SelectionStore and the expected device_local_id
     * of every event.
     */
    private val localId = "BT:$mac"
    private val eventPath = "/hw_agent/device_event"
    /**
     * Handed to each hand-built ProfileListenerManager; tearDown sets it before calling stopAll.
     */
    private val stop = AtomicBoolean(false)
    /**
     * Bytes written here by feed() show up on socketIn, the stream the listener reads.
     */
    private lateinit var feeder: PipedOutputStream
    /**
     * Tests poll available() on it to tell when the listener has taken what was fed.
     */
    private lateinit var socketIn: InputStream
    /**
     * Set only by the full-service test; tearDown destroys it when present.
     */
    private var host: ServiceHost? = null
    /**
     * Set by listenTo and stays null in the full-service and dispatcher-only tests.
     */
    private var manager: ProfileListenerManager? = null
    /**
     * Rebuilt on every read from the current server URL, with agent 7 and token "tok", the values
     * the event assertions expect.
     */
    private val cfg get() = AgentConfigData(server.url, 7L, "tok", "Agente", "m")

    /**
     * Grants BLUETOOTH_CONNECT, bonds the one device and gives device_event a default answer of ok
     * for every test.
     */
    @Before
    fun bondedScale() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = adapter.getRemoteDevice(mac)
        shadowOf(adapter).setBondedDevices(setOf(device))
        // The shadow hands every RFCOMM request the same socket, so this is the listener's socket.
        val socket = device.createRfcommSocketToServiceRecord(ProfileListenerManager.DEFAULT_SPP_UUID)
        // Captured before any listener connects, so everything fed later reaches whichever
        // listener opens this socket.
        feeder = shadowOf(socket).inputStreamFeeder
        socketIn = socket.inputStream
        server.on(eventPath) { JSONObject().put("ok", true) }
    }

    @After
    fun tearDown() {
        // Order matters here: the service goes first, then the stop flag and stopAll, then the end
        // of the stream, then the joins, and only after that does the server close.
        host?.destroy()
        stop.set(true)
        manager?.stopAll()
        // The shadow's close() does not end a blocked read; the end of the stream does.
        feeder.close()
        // Each join waits at most 3 s, so a thread that hangs slows teardown but does not fail it.
        listenerThreads().forEach { it.join(3_000) }
        server.close()
    }

    @Test
    fun scaleLineFedToTheSocketReachesTheServerAsDeviceEvent() {
        // Named groups pick the fields. For "ST,GS,  12.345 kg", weight is "12.345" and unit is
        // "kg". value_group makes weight the event value, and every named group goes into parsed.
        val listener = JSONObject().put("kind", "bluetooth_line").put("listener_id", "scale")
            .put("event_type", "scale_weight").put("value_group", "weight")
            .put("regex", "ST,GS,\\s*(?<weight>[0-9.]+)\\s*(?<unit>kg|g)")
        // The service's run loop calls these endpoints. The profile pull returns a single listener
        // under localId.
        server.on("/hw_agent/heartbeat") { JSONObject().put("ok", true) }
        server.on("/hw_agent/devices") { JSONObject().put("ok", true) }
        server.on("/hw_agent/jobs/pull") { JSONObject().put("jobs", JSONArray()) }
        server.on("/hw_agent/device_profiles/pull") {
            JSONObject().put("profiles_version", "1")
                .put("profiles", JSONObject().put(localId, JSONObject().put("listeners", JSONArray().put(listener))))
        }
        // Credentials are persisted so the service started below finds them.
        ConfigStore(app).let { it.save(it.load().copy(baseUrl = server.url, agentId = 7L, token = "tok")) }
        SelectionStore(app).saveEnabledIds(setOf(localId))
        // Fed before the service starts; the line waits in the pipe until the listener reads it.
        feed("ST,GS,  12.345 kg\r\n")

        AgentForegroundService.start(app)
        host = ServiceHost(app).also { it.pump() }
        // The run loop flushes once per pass (at least 5 s apart) while the heartbeat is connected.
        waitUntil(20_000) { events().isNotEmpty() }

        // single() also fails if the same line was posted twice.
        val call = server.callsTo(eventPath).single()
        assertEquals(7L, call.params.getLong("agent_id"))
        assertEquals("tok", call.params.getString("token"))
        val ev = call.params.getJSONObject("event")
        assertEquals(localId, ev.getString("device_local_id"))
        assertEquals("scale", ev.getString("listener_id"))
        assertEquals("scale_weight", ev.getString("event_type"))
        assertEquals("12.345", ev.getString("value"))
        // raw is the line without its "\r\n" terminator.
        assertEquals("ST,GS,  12.345 kg", ev.getString("raw"))
        assertEquals("{\"weight\":\"12.345\",\"unit\":\"kg\"}", ev.getJSONObject("parsed").toString())
    }

    @Test
    fun terminatorSplitAcrossReadsAndUnmatchedLineDropped() {
        // The profile gives the terminator as escapes, as JSON text "\\r\\n" reads.
        val dispatcher = listenTo(JSONObject().put("kind", "bt_line").put("terminator", "\\r\\n")
            .put("regex", "W:(?<weight>[0-9.]+)").put("value_group", "weight"))
        // Each piece is fed once the listener has read the one before, so it is a read of its own.
        for (piece in listOf("W:1", "2.5\r", "\nNOISE\r\nW:3.0\r\n")) {
            feed(piece)
            // available() of 0 shows the listener has read this piece, so the next one arrives as
            // a separate read.
            waitUntil { socketIn.available() == 0 }
        }
        val api = EvlavexApi(OdooJsonRpcClient(server.url))
        // Only flush sends, so it runs on every poll, and the wait ends once the later line is
        // posted.
        waitUntil { dispatcher.flush(api); events().any { it.getString("raw") == "W:3.0" } }
        // Values arrive in the order the lines were read.
        assertEquals(listOf("12.5", "3.0"), events().map { it.getString("value") })
        assertEquals(listOf("W:12.5", "W:3.0"), events().map { it.getString("raw") })
    }

    @Test
    fun emitUnmatchedSendsTheLineAndDeletedProfileStopsItsListener() {
        val pm = DeviceProfileManager(app)
        // pm is passed in so the deletion below reaches the same store the manager reads.
        val dispatcher = listenTo(JSONObject().put("kind", "bluetooth_line").put("regex", "W:(?<weight>[0-9.]+)")
            .put("extras", JSONObject().put("emit_unmatched", true).put("station", "3")), pm)
        feed("HELLO\n")
        val api = EvlavexApi(OdooJsonRpcClient(server.url))
        waitUntil { dispatcher.flush(api); events().isNotEmpty() }
        val ev = events().single()
        assertEquals("HELLO", ev.getString("value"))
        // With no listener_id in the profile, the id is localId plus "#" and the listener's index,
        // here 0.
        assertEquals("$localId#0", ev.getString("listener_id"))
        assertEquals("3", ev.getJSONObject("extras").getString("station"))
        // An unmatched line carries the whole line as value and has no parsed object.
        assertFalse(ev.has("parsed"))

        // The server deleted the only profile: its pull carries no profiles, just the deletion.
        val pull = JSONObject().put("profiles_version", "2").put("profiles", JSONObject())
            .put("deleted_local_ids", JSONArray().put(localId))
        // The deletion is applied only when maybeUpdateFromPayload reports a change; reconcile
        // then acts on the new profile set.
        if (pm.maybeUpdateFromPayload(pull, "device_profiles/pull")) manager!!.reconcile(cfg)
        assertEquals(0, manager!!.listenersActiveCount())
        // A listener still running would reconnect after the stream ends; a stopped one ends.
        feeder.close()
        // No live bt-listener thread remains, which shows the listener did not reconnect after its
        // stream ended.
        waitUntil { listenerThreads().isEmpty() }
    }

    @Test
    fun dispatcherDropsOldestPastQueueMaxAndBacksOffAfterFailedSend() {
        val failures = AtomicInteger(2)
        // failures starts at 2, so the first two sends get HTTP 500 and every later one succeeds.
        server.on(eventPath) { if (failures.getAndDecrement() > 0) throw HwAgentServer.HttpStatus(500); JSONObject() }
        val c = cfg.copy(deviceEventQueueMax = 3, deviceEventSendBackoffSec = 0.5, deviceEventSendMaxAttempts = 2)
        // The config is read through the lambda, so the queue cap of 3, the 0.5 s backoff and the
        // limit of 2 attempts apply.
        val dispatcher = DeviceEventDispatcher { c }
        val api = EvlavexApi(OdooJsonRpcClient(server.url))
        // Four enqueued against a cap of 3: e1, the oldest, is dropped.
        for (v in listOf("e1", "e2", "e3", "e4")) dispatcher.enqueue(JSONObject().put("value", v))

        val t0 = System.currentTimeMillis()
        // Trace: the first flush sends e2 as attempt 1, gets a 500 and reports 0 sent. The second
        // flush comes inside the backoff, so it makes no call and again reports 0.
        assertEquals(0, dispatcher.flush(api))
        assertEquals(0, dispatcher.flush(api))
        assertEquals(1, events().size)
        // After the backoff, e2 goes out as attempt 2 and fails again. Having reached its 2
        // attempts it is not sent again, and e3 and e4 then succeed at their first attempt.
        waitUntil { dispatcher.flush(api); events().size >= 2 }
        assertTrue(System.currentTimeMillis() - t0 >= 500)
        waitUntil { dispatcher.flush(api); events().size >= 4 }
        assertEquals(listOf("e2", "e2", "e3", "e4"), events().map { it.getString("value") })
        assertEquals(listOf(1, 2, 1, 1), events().map { it.getInt("_attempt") })
    }

    /** Wires the profile store, dispatcher and listener manager as the service does, with one listener. */
    private fun listenTo(listener: JSONObject, pm: DeviceProfileManager = DeviceProfileManager(app)): DeviceEventDispatcher {
        val profiles = JSONObject().put(localId, JSONObject().put("listeners", JSONArray().put(listener)))
        assertTrue(pm.maybeUpdateFromPayload(JSONObject().put("profiles_version", "1").put("profiles", profiles)))
        val dispatcher = DeviceEventDispatcher { cfg }
        manager = ProfileListenerManager(pm, dispatcher, stop).also { it.reconcile(cfg) }
        return dispatcher
    }

    /** flush() wakes a reader waiting on the pipe at once instead of at its next one-second poll. */
    private fun feed(text: String) = feeder.run { write(text.toByteArray()); flush() }

    /**
     * Includes calls answered with 500, which is why the failed attempts count as events.
     */
    private fun events() = server.callsTo(eventPath).map { it.params.getJSONObject("event") }

    /**
     * Listener threads are found by their "bt-listener-" name prefix among the live threads.
     */
    private fun listenerThreads() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("bt-listener-") && it.isAlive }
}
