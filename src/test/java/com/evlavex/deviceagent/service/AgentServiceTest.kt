/*
 * Drives the real AgentForegroundService under Robolectric against a loopback HwAgentServer.
 * ServiceHost creates and destroys the service, and the tests check the server's recorded calls,
 * files in filesDir and StateStore. setUp stores credentials for agent 7 and gives the heartbeat
 * and jobs-pull endpoints default answers; tests replace handlers to script failures. tearDown
 * destroys the service, drains the main looper and only then closes the server. The service's
 * loops answer asynchronously, so the tests poll with waitUntil, mostly for up to 20 s.
 */
package com.evlavex.deviceagent.service

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evlavex.deviceagent.HwAgentServer
import com.evlavex.deviceagent.MainActivity
import com.evlavex.deviceagent.MainViewModel
import com.evlavex.deviceagent.R
import com.evlavex.deviceagent.ServiceHost
import com.evlavex.deviceagent.data.ConfigStore
import com.evlavex.deviceagent.data.SelectionStore
import com.evlavex.deviceagent.data.StateStore
import com.evlavex.deviceagent.waitUntil
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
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

/** The agent service as the app runs it, against a loopback hw_agent server. */
@RunWith(RobolectricTestRunner::class)
class AgentServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = HwAgentServer()
    private val host = ServiceHost(app)
    private val state = StateStore(app)
    /**
     * Handler that ignores its params and answers ok.
     */
    private val ok = { _: JSONObject -> JSONObject().put("ok", true) }

    @Before
    fun setUp() {
        ConfigStore(app).run { save(load().copy(baseUrl = server.url, agentId = 7, token = "tok")) }
        server.on(HB, ok)
        server.on(PULL) { JSONObject().put("jobs", JSONArray()) }
    }

    @After
    fun tearDown() {
        host.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        server.close()
    }

    /**
     * Both steps are needed: the tests read host.service straight after.
     */
    private fun startService() {
        AgentForegroundService.start(app)
        host.pump()
    }

    /**
     * Loads from the store on each call, so it sees credentials dropped by the service.
     */
    private fun hasCredentials() = ConfigStore(app).load().hasCredentials()

    @Test
    fun startPostsNotificationAndHeartbeatsThenStopClearsRunning() {
        startService()
        val notification = shadowOf(host.service!!).lastForegroundNotification
        val nm = app.getSystemService(NotificationManager::class.java)
        assertEquals(app.getString(R.string.service_channel_name), nm.getNotificationChannel(notification.channelId).name)
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE))

        // Waits for a notification whose text starts with "Conectado"; the heartbeat checks below
        // rely on it.
        waitUntil(20_000) {
            shadowOf(nm).allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.startsWith("Conectado") == true }
        }
        val hb = server.callsTo(HB).first().params
        assertEquals(7L, hb.getLong("agent_id"))
        assertEquals("tok", hb.getString("token"))
        // run_id is 32 lowercase hex characters.
        assertTrue(hb.getString("run_id").matches(Regex("[0-9a-f]{32}")))
        assertTrue(state.isServiceRunning && state.isConnected && state.isHealthy())
        assertTrue(state.lastHeartbeatOk.isNotBlank())

        AgentForegroundService.stop(app)
        host.pump()
        assertNull(host.service)
        // After the stop, every running and enabled flag reads false.
        assertFalse(state.isServiceRunning || state.isServiceEnabled || state.resolveServiceRunning())
    }

    @Test
    fun selectedDevicesArePushed() {
        server.on(DEVICES, ok)
        // The local_id form decides the pushed fields: IP:host:port gives type printer with
        // tcp_port 9100, and BT: gives interface bluetooth.
        SelectionStore(app).saveEnabledIds(setOf("IP:127.0.0.1:9100", "BT:00:11:22:33:44:55"))
        startService()
        waitUntil(20_000) { state.lastDevicesPushOk.isNotBlank() }
        val devices = server.callsTo(DEVICES).single().params.getJSONArray("devices")
        val byId = (0 until devices.length()).map { devices.getJSONObject(it) }.associateBy { it.getString("local_id") }
        assertEquals("printer", byId.getValue("IP:127.0.0.1:9100").getString("type"))
        assertEquals(9100, byId.getValue("IP:127.0.0.1:9100").getInt("tcp_port"))
        assertEquals("bluetooth", byId.getValue("BT:00:11:22:33:44:55").getString("interface"))
    }

    @Test
    fun pulledProfilesAreCachedToDisk() {
        server.on(DEVICES, ok)
        server.on(PROFILES) {
            JSONObject().put("profiles_version", "v2")
                .put("profiles", JSONObject().put("IP:127.0.0.1:9100", JSONObject().put("print", JSONObject().put("encoding", "cp437"))))
        }
        SelectionStore(app).saveEnabledIds(setOf("IP:127.0.0.1:9100"))
        startService()
        val cache = File(app.filesDir, "device_profiles.json")
        // Requiring the closing brace keeps the test from reading a half-written file.
        waitUntil(20_000) { cache.exists() && cache.readText().endsWith("}") }
        // The pull request lists the enabled devices by local_id.
        val pulled = server.callsTo(PROFILES).first().params.getJSONArray("devices").getJSONObject(0)
        assertEquals("IP:127.0.0.1:9100", pulled.getString("local_id"))
        val saved = JSONObject(cache.readText())
        // The cache keeps the version under _meta and the profiles map beside it.
        assertEquals("v2", saved.getJSONObject("_meta").getString("profiles_version"))
        assertEquals("cp437", saved.getJSONObject("profiles").getJSONObject("IP:127.0.0.1:9100").getJSONObject("print").getString("encoding"))
    }

    @Test
    fun unpostedJobResultIsKeptInOutboxAndPostedLater() {
        // served makes only the first pull hand out job 41; failing decides whether the result
        // endpoint returns 500.
        val served = AtomicBoolean(false)
        val failing = AtomicBoolean(true)
        server.on(PULL) {
            val jobs = JSONArray()
            if (!served.getAndSet(true)) jobs.put(JSONObject().put("id", 41).put("job_type", "status"))
            JSONObject().put("jobs", jobs)
        }
        server.on(RESULT) { if (failing.get()) throw HwAgentServer.HttpStatus(500) else JSONObject().put("ok", true) }
        startService()
        val outbox = File(app.filesDir, "job_results_outbox.jsonl")
        // The outbox is JSON Lines, one queued request per line; the trailing newline shows the
        // line is complete.
        waitUntil(20_000) { outbox.exists() && outbox.readText().endsWith("\n") }
        assertEquals(41, JSONObject(outbox.readLines().single()).getJSONObject("params").getInt("job_id"))

        failing.set(false)
        // The file is removed once its last entry has been posted.
        waitUntil(20_000) { !outbox.exists() }
        val results = server.callsTo(RESULT).map { it.params }
        // At least one failed post and one that succeeded.
        assertTrue(results.size >= 2)
        // The later post is the queued result itself, not a rebuilt one.
        assertEquals(results.first().toString(), results.last().toString())
    }

    @Test
    fun unauthorizedPausesTrafficShowsProblemAndDropsCredentialsOnlyWhenAsked() {
        // Holds the heartbeat reply for up to 5 s, so the pull's 401 is handled while the
        // heartbeat is still pending.
        val release = CountDownLatch(1)
        server.on(HB) {
            release.await(5, TimeUnit.SECONDS)
            JSONObject().put("error", "agent_not_found_or_unauthorized").put("status", "unauthorized").put("drop_credentials", true)
        }
        server.on(PULL) {
            // Answered only once the heartbeat is in flight, so the bare 401 is handled first.
            val end = System.currentTimeMillis() + 5_000
            while (server.callsTo(HB).isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
            throw HwAgentServer.HttpStatus(401)
        }
        // finally releases the latch even when an assertion fails, so the held heartbeat handler
        // returns.
        try {
            startService()
            waitUntil(20_000) { state.authProblem.isNotBlank() }
            // The bare 401 is recorded as http_401 and marks the agent disconnected, but
            // credentials stay because nothing asked to drop them.
            assertTrue(state.authProblem.contains("http_401"))
            assertFalse(state.isConnected)
            assertTrue(hasCredentials())
        } finally {
            release.countDown()
        }
        waitUntil(20_000) { state.authProblem.contains("agent_not_found_or_unauthorized") }
        // The heartbeat's error carried drop_credentials, so the stored credentials are gone.
        assertFalse(hasCredentials())
        // What Estado shows as the last error.
        val vm = MainViewModel(app)
        assertEquals(state.authProblem, vm.lastError)
        // Blocked for the backoff: neither loop called again.
        assertEquals(1, server.callsTo(PULL).size)
        assertEquals(1, server.callsTo(HB).size)
    }

    @Test
    fun resetAgentIsRefusedWhileServiceRuns() {
        startService()
        val vm = MainViewModel(app)
        // Refused while the service runs: a toast is set and the credentials stay.
        vm.clearStoredAgentCredentials()
        assertEquals("Detén el servicio antes de borrar credenciales.", vm.toastMessage)
        assertTrue(hasCredentials())

        AgentForegroundService.stop(app)
        host.pump()
        // Refreshed so the view model sees that the service has stopped before the second attempt.
        vm.refreshStatus()
        vm.clearStoredAgentCredentials()
        // The main looper is drained so any work the view model posted there has run before the
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(hasCredentials())
    }

    @Test
    fun serviceAutoStartsWhenCredentialsAreStored() {
        shadowOf(app).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN
        )
        // The default view-model factory keeps an earlier test's Application in a static; drop it so
        // the activity's MainViewModel reads this test's stores.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        ActivityScenario.launch(MainActivity::class.java).use {
            // Steps the main looper 50 ms at a time and pumps the host until a jobs pull shows
            // that the activity started the service.
            waitUntil(20_000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                host.pump()
                server.callsTo(PULL).isNotEmpty()
            }
        }
        assertTrue(state.isServiceRunning)
    }

    /**
     * Endpoint paths shared by the handlers and the call checks.
     */
    private companion object {
        const val HB = "/hw_agent/heartbeat"
        const val PULL = "/hw_agent/jobs/pull"
        const val DEVICES = "/hw_agent/devices"
        const val PROFILES = "/hw_agent/device_profiles/pull"
        const val RESULT = "/hw_agent/job_result"
    }
}
