/*
 * Runs a batch of seven non-print jobs through the started agent service and checks the result
 * posted for each. The test server answers every hw_agent endpoint with ok and hands the batch out
 * on the first jobs pull only. It also records each call, and the test polls those records until
 * seven job_result posts arrive. Results are keyed by job_id and checked for discovery, profile
 * caching, status contents, the three unsupported biometric jobs and the reply to an unknown type.
 */
package com.evlavex.deviceagent.service

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.evlavex.deviceagent.HwAgentServer
import com.evlavex.deviceagent.ServiceHost
import com.evlavex.deviceagent.data.ConfigStore
import com.evlavex.deviceagent.data.SelectionStore
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 15 through the service's job loop: discovery, status, profile update, the unsupported
 * biometric jobs and an unknown type, pulled in one batch; each result is read back from
 * /hw_agent/job_result. The forced discovery scan finds no subnet under Robolectric (its
 * ConnectivityManager has no link properties and WifiManager no DHCP info), so nothing is probed;
 * the terminal found is the selected loopback one.
 */
@RunWith(RobolectricTestRunner::class)
class OtherJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val host = ServiceHost(app)
    private val server = HwAgentServer()

    /**
     * Runs after each test even when an assertion fails, so the service host and test server don't
     * outlive the test.
     */
    @After
    fun tearDown() {
        host.destroy()
        server.close()
    }

    /**
     * Payload defaults to an empty object, so jobs 3, 5 and 7 still carry a payload key.
     */
    private fun job(id: Int, type: String, payload: JSONObject = JSONObject()) =
        JSONObject().put("id", id).put("job_type", type).put("payload", payload)

    @Test
    fun nonPrintJobsReportTheirResults() {
        val zk = "ZKLAN:127.0.0.1:4370"
        // Enabling this loopback ZKLAN id is what makes discovery report exactly this device and
        // status list it under enabled_local_ids.
        SelectionStore(app).saveEnabledIds(setOf(zk))
        val store = ConfigStore(app)
        store.save(store.load().copy(baseUrl = server.url, agentId = 9L, token = "tok9"))
        val profile = JSONObject().put("print", JSONObject().put("cut", "partial"))
        val jobs = JSONArray()
            .put(job(1, "device_discovery", JSONObject().put("force", true)))
            .put(job(2, "profile_update", JSONObject().put("profiles_version", "v7")
                .put("profiles", JSONObject().put("IP:127.0.0.1:9100", profile))))
            .put(job(3, "status"))
            .put(job(4, "profile_sync", JSONObject().put("action", "employee_roster_sync")))
            .put(job(5, "attendance_pull"))
            .put(job(6, "print", JSONObject().put("action", "capture_fingerprint_test")))
            .put(job(7, "reboot_device"))
        // The first pull swaps the flag to true and gets the batch, and every later pull sees true
        // and gets an empty array, so each job is delivered once; getAndSet makes the check and
        // set one atomic step.
        val pulled = AtomicBoolean()
        val ok = JSONObject().put("ok", true)
        listOf("/hw_agent/heartbeat", "/hw_agent/devices", "/hw_agent/device_profiles/pull", "/hw_agent/job_result")
            .forEach { path -> server.on(path) { ok } }
        server.on("/hw_agent/jobs/pull") { JSONObject().put("jobs", if (pulled.getAndSet(true)) JSONArray() else jobs) }

        AgentForegroundService.start(app)
        host.pump()
        // Waits at most 15 seconds for seven result posts; on timeout the key-set assertion below
        // fails instead of the loop hanging.
        val end = System.currentTimeMillis() + 15_000
        while (server.callsTo("/hw_agent/job_result").size < 7 && System.currentTimeMillis() < end) Thread.sleep(20)
        // associateBy keeps only the last post per job_id, so the key-set check proves which jobs
        // reported, not that each reported once.
        val results = server.callsTo("/hw_agent/job_result").map { it.params }.associateBy { it.getLong("job_id") }
        assertEquals((1L..7L).toSet(), results.keys)

        val discovery = results.getValue(1)
        assertTrue(discovery.getBoolean("ok"))
        val found = discovery.getJSONObject("result")
        assertEquals(listOf(zk), (0 until found.getJSONArray("devices").length()).map { found.getJSONArray("devices").getJSONObject(it).getString("local_id") })
        assertEquals("biometric", found.getJSONArray("devices").getJSONObject(0).getString("type"))
        assertEquals(0, found.getJSONArray("errors").length())

        // The update writes device_profiles.json in filesDir: the profile sits unchanged under
        // profiles by its local id, and the version lands in _meta.
        assertEquals("Profiles updated", results.getValue(2).getString("message"))
        val cached = JSONObject(File(app.filesDir, "device_profiles.json").readText())
        assertEquals(profile.toString(), cached.getJSONObject("profiles").getJSONObject("IP:127.0.0.1:9100").toString())
        assertEquals("v7", cached.getJSONObject("_meta").getString("profiles_version"))

        val status = results.getValue(3).getJSONObject("result")
        assertTrue(results.getValue(3).getBoolean("ok"))
        assertEquals(server.url, status.getString("base_url"))
        assertTrue(status.getJSONObject("agent_state").getBoolean("service_running"))
        assertEquals(zk, status.getJSONObject("selection").getJSONArray("enabled_local_ids").getString(0))
        // A count of 1 matches the single profile from job 2, so status sees the cache written
        // earlier in the same batch.
        assertEquals(1, status.getJSONObject("profiles").getInt("count"))
        assertEquals("v7", status.getJSONObject("profiles").getJSONObject("meta").getString("profiles_version"))

        // Each pair maps a job to the label the agent reports: attendance_pull comes back as
        // biometric_pull, and the print job's capture_fingerprint_test action comes back as
        // capture_fingerprint_signature. All three fail with a message that starts with the label.
        for ((id, label) in listOf(4L to "employee_roster_sync", 5L to "biometric_pull", 6L to "capture_fingerprint_signature")) {
            val r = results.getValue(id)
            assertEquals(false, r.getBoolean("ok"))
            assertTrue(r.getString("message"), r.getString("message").startsWith("$label no soportado"))
            assertEquals(label, r.getJSONObject("result").getString("job_type"))
        }
        // An unknown type is not a failure: it returns ok with a no-op message naming the type.
        assertTrue(results.getValue(7).getBoolean("ok"))
        assertEquals("No-op (unsupported job type: reboot_device)", results.getValue(7).getString("message"))
    }
}
