/*
 * Drives print, command and journal jobs through the started agent service. The jobs pull endpoint
 * hands out one queued batch per call, and the test waits for both the posted results and the
 * bytes received by a loopback TCP listener that plays the printer. The profiles served on pull
 * decide the extra bytes: the TCP device gets a prepend, 32-column text, three feed lines and a
 * partial cut, and the Bluetooth device gets an appended sequence. One test compares every byte
 * and result message; the other checks how the job journal treats a repeated job and one left
 * started.
 */
package com.evlavex.deviceagent.service

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.evlavex.deviceagent.HwAgentServer
import com.evlavex.deviceagent.ServiceHost
import com.evlavex.deviceagent.data.ConfigStore
import com.evlavex.deviceagent.data.SelectionStore
import com.evlavex.deviceagent.reliability.JobJournal
import com.evlavex.deviceagent.scan.NetworkScanner
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.charset.Charset
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Print, command and journal jobs through the running service's job loop: jobs are pulled from the
 * hw_agent test server, printed to a loopback TCP listener (the raw printer) or Robolectric's
 * Bluetooth socket, and their results read back from /hw_agent/job_result.
 * LEGACY graphics: its bitmaps keep real pixels (PNG encoded and decoded through ImageIO) and it runs
 * on every host, while the native graphics runtime has no Linux arm64 build.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class PrintJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = HwAgentServer()
    private val host = ServiceHost(app)
    private val batches = LinkedBlockingQueue<JSONArray>()
    /**
     * Binds the first free port from 9100 to 9103 on loopback only, with a backlog of 8;
     * firstNotNullOf throws if all four are taken.
     */
    private val listener = (9100..9103).firstNotNullOf {
        runCatching { ServerSocket(it, 8, InetAddress.getLoopbackAddress()) }.getOrNull()
    }
    /** What each connection to the printer port delivered, in order. */
    private val prints = LinkedBlockingQueue<ByteArray>()
    private val tcpId = "IP:127.0.0.1:${listener.localPort}"
    private val cp850 = Charset.forName("IBM850")

    @Before
    fun setUp() {
        // Each accepted connection is read to end of stream and queued as one entry, so each job
        // that opens its own connection yields one entry. The loop ends when tearDown closes the
        // listener and accept throws.
        thread(isDaemon = true) {
            while (true) {
                val c = try { listener.accept() } catch (_: IOException) { break }
                c.use { it.soTimeout = 5000; prints.add(it.getInputStream().readBytes()) }
            }
        }
        server.on("/hw_agent/heartbeat") { JSONObject().put("ok", true) }
        server.on("/hw_agent/job_result") { JSONObject().put("ok", true) }
        // poll returns null once the queue is empty, so later pulls get an empty jobs array.
        server.on("/hw_agent/jobs/pull") { JSONObject().put("jobs", batches.poll() ?: JSONArray()) }
        // These profile settings, served with version p1, produce the prepend, line width, feed
        // and cut bytes the first test expects.
        server.on("/hw_agent/device_profiles/pull") {
            JSONObject().put("profiles_version", "p1").put("profiles", JSONObject()
                .put(tcpId, JSONObject().put("print", JSONObject().put("prepend_hex", "1B40").put("render_mode", "text")
                    .put("receipt_width_chars", 32).put("cut", "partial").put("feed_lines_before_cut", 3)))
                .put(BT, JSONObject().put("print", JSONObject().put("append_hex", "1B 64 02"))))
        }
        val store = ConfigStore(app)
        store.save(store.load().copy(baseUrl = server.url, agentId = 7, token = "tok"))
        SelectionStore(app).apply {
            // Registers the listener as a manual device and enables both it and the Bluetooth id,
            // so jobs naming either one can be resolved.
            saveManualDevices(listOf(NetworkScanner.buildTcpDevice("127.0.0.1", listener.localPort)))
            saveEnabledIds(setOf(tcpId, BT))
        }
    }

    @After
    fun tearDown() {
        host.destroy()
        server.close()
        listener.close()
    }

    private fun job(id: Int, type: String, vararg payload: Pair<String, Any>) =
        JSONObject().put("id", id).put("job_type", type).put("payload", JSONObject(payload.toMap()))

    /**
     * Waits up to 20 seconds until at least the given number of job_result posts and TCP
     * connections have arrived. Results are grouped by the job_id's string form, so the key
     * doesn't depend on the JSON number type, and groupBy keeps repeated posts, which the journal
     * test counts.
     */
    private fun startAndAwait(results: Int, printed: Int): Map<String, List<JSONObject>> {
        AgentForegroundService.start(app)
        host.pump()
        val end = System.currentTimeMillis() + 20_000
        while ((server.callsTo(RESULT).size < results || prints.size < printed) && System.currentTimeMillis() < end) Thread.sleep(50)
        return server.callsTo(RESULT).map { it.params }.groupBy { it.get("job_id").toString() }
    }

    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun printJobsAndCommandsReachTheirDevices() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // Robolectric hands every RFCOMM connection the same shadow socket, so its output can be read here.
        val btOut = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BT.removePrefix("BT:"))
            .createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        // 16x4 PNG: left half black, right half white.
        val png = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888).run {
            eraseColor(Color.WHITE)
            // Only the left eight columns are black, so each 16-pixel row packs into 0xFF then 0.
            for (y in 0 until 4) for (x in 0 until 8) setPixel(x, y, Color.BLACK)
            ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        }
        val btData = bytes(0x1B, 0x21, 0x08, 0x41, 0x0A)
        batches.add(JSONArray()
            .put(job(1, "print", "device_local_id" to tcpId, "text" to "Año 1\nFin"))
            .put(job(2, "print", "device_local_id" to tcpId,
                "receipt" to "<receipt><line><left>Café x2</left><right><value>7.5</value></right></line></receipt>"))
            .put(job(3, "print", "device_local_id" to tcpId, "file_data" to b64(png), "mimetype" to "image/png"))
            .put(job(4, "print", "device_local_id" to BT, "file_data" to b64(btData)))
            .put(job(5, "device_command", "device_local_id" to tcpId, "command" to "open_drawer"))
            .put(job(6, "command", "device_local_id" to tcpId, "command_hex" to "1b 42 03 02"))
            .put(job(7, "print", "printer_name" to "Cocina", "text" to "x")))

        // Seven results and five TCP prints: jobs 1, 2, 3, 5 and 6 go to the listener, job 4 goes
        // to Bluetooth and job 7 to no device.
        val results = startAndAwait(results = 7, printed = 5)

        val prepend = bytes(0x1B, 0x40)
        // The 3 here is feed_lines_before_cut from the TCP profile.
        val cut = bytes(0x1B, 0x64, 3, 0x1D, 0x56, 0x42, 0x00)
        // Text lines end in CRLF, and the expected output has three CRLFs after Fin before the
        // cut.
        val text = prepend + "Año 1\r\nFin\r\n\r\n\r\n".toByteArray(cp850) + cut
        // Width 32: the 7 characters of Café x2, 21 spaces and the 4 of 7.50, with the value
        // written to two decimals.
        val receipt = prepend + ("Café x2" + " ".repeat(21) + "7.50\r\n\r\n").toByteArray(cp850) + cut
        // The 2 and 4 in the header match the image's 2 bytes per row (16 pixels / 8) and its 4
        // rows; each row is 0xFF then 0, followed by two 0x0A.
        val raster = bytes(0x1D, 0x76, 0x30, 0, 2, 0, 4, 0) + bytes(0xFF, 0, 0xFF, 0, 0xFF, 0, 0xFF, 0, 0x0A, 0x0A)
        // Commands (jobs 5 and 6) get neither prepend nor cut, and job 6 sends its command_hex
        // bytes as given.
        val expectedTcp = listOf(text, receipt, prepend + raster + cut, bytes(0x1B, 0x70, 0x00, 0x19, 0xFA), bytes(0x1B, 0x42, 0x03, 0x02))
        assertEquals(expectedTcp.map { it.toList() }, prints.toList().map { it.toList() })
        // The Bluetooth data goes out raw, with the profile's append_hex bytes added after it.
        assertArrayEquals(btData + bytes(0x1B, 0x64, 0x02), btOut.readNBytes(btOut.available()))

        // single() also asserts that each job reported exactly once.
        val messages = results.mapValues { (_, r) -> r.single().let { it.getBoolean("ok") to it.getString("message") } }
        // Job 7 gives only printer_name Cocina, which resolves to no device here, so it fails.
        assertEquals(mapOf(
            "1" to (true to "Printed"), "2" to (true to "Printed"), "3" to (true to "Printed"), "4" to (true to "Printed"),
            "5" to (true to "Command sent"), "6" to (true to "Command sent"),
            "7" to (false to "No se pudo resolver la impresora/dispositivo del job"),
        ), messages)
        val minilog = results.getValue("1").single().getJSONObject("minilog")
        assertEquals(tcpId, minilog.getString("device_local_id"))
        assertEquals("raw_or_text", minilog.getString("source_kind"))
        assertEquals(text.size, minilog.getInt("output_bytes"))
        assertEquals("image_escpos_raster", results.getValue("3").single().getJSONObject("minilog").getString("source_kind"))
    }

    @Test
    fun journalReacknowledgesFinishedJobsAndReportsInterruptedOnes() {
        // Job 9 was cut off mid-print by an earlier run of the agent.
        JobJournal(app).markStarted("7:9")
        val print = job(8, "print", "device_local_id" to tcpId, "text" to "uno")
        batches.add(JSONArray().put(print))
        // The server hands job 8 out again (say its first result was lost), with job 9 and a new job 10.
        batches.add(JSONArray().put(print).put(job(9, "print", "device_local_id" to tcpId, "text" to "dos"))
            .put(job(10, "print", "device_local_id" to tcpId, "text" to "tres")))

        // Four results (job 8 twice, then 9 and 10) but only two prints, since the repeat of job 8
        // and job 9 are not printed.
        val results = startAndAwait(results = 4, printed = 2)

        // Connections are made one job at a time, so a second print of job 8 would come before job 10's.
        assertEquals(listOf("uno", "tres"), prints.map { String(it, cp850).substringAfter("\u001B@").substringBefore("\r") })
        // The repeated job 8 is acknowledged again as Printed without a second print.
        assertEquals(listOf(true to "Printed", true to "Printed"), results.getValue("8").map { it.getBoolean("ok") to it.getString("message") })
        // Job 9, left started in the journal, is reported as failed with an interrupted message
        // instead of being printed.
        val interrupted = results.getValue("9").single()
        assertEquals(false, interrupted.getBoolean("ok"))
        assertEquals(true, interrupted.getString("message").startsWith("Trabajo interrumpido"))
    }

    private companion object {
        const val RESULT = "/hw_agent/job_result"
        const val BT = "BT:00:11:22:33:44:55"
    }
}
