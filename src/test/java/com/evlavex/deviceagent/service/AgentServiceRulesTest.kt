/*
 * Checks rules the service's loops depend on without running the service. RuntimeTunables clamps
 * and merges server-sent settings and applies them onto AgentConfigData. StateStore.isHealthy
 * judges liveness from the persisted heartbeat state. AgentApiException.fromResponse maps response
 * envelopes to errors, and isInvalidAgentCode classifies error codes. StateStore is reached
 * through its SharedPreferences keys, so the test can age or skew the stored heartbeat time
 * directly.
 */
package com.evlavex.deviceagent.service

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.evlavex.deviceagent.compat.AgentApiException
import com.evlavex.deviceagent.compat.RuntimeTunables
import com.evlavex.deviceagent.compat.isInvalidAgentCode
import com.evlavex.deviceagent.data.AgentConfigData
import com.evlavex.deviceagent.data.StateStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the service's loops rest on. */
@RunWith(RobolectricTestRunner::class)
class AgentServiceRulesTest {

    @Test
    fun tunablesAreClampedKeptAcrossResponsesAndSanitizedOnApply() {
        val t = RuntimeTunables().withResponse(
            JSONObject("""{"heartbeat_interval_sec":5,"job_poll_interval_sec":" 90 ","device_push_interval_sec":"abc",
                "device_event_send_backoff_sec":0.05,"device_event_batch_max":null,"device_event_send_max_attempts":true}""")
        )
        // Trace: 5 is raised to the 15 s floor, and " 90 " is trimmed, parsed and capped at 60.
        // "abc", JSON null and a boolean all read as unset (null). A backoff of 0.05 is raised to
        // 0.2.
        assertEquals(15, t.heartbeatIntervalSec)
        assertEquals(60, t.jobPollIntervalSec)
        assertNull(t.devicePushIntervalSec)
        assertEquals(0.2, t.deviceEventSendBackoffSec!!, 0.0)
        assertNull(t.deviceEventBatchMax)
        assertNull(t.deviceEventSendMaxAttempts)

        // A later response overrides only the keys it carries: 900 is capped at 600, and the job
        // poll keeps its earlier 60.
        val later = t.withResponse(JSONObject().put("heartbeat_interval_sec", 900).put("device_event_batch_max", 9))
        assertEquals(600, later.heartbeatIntervalSec)
        assertEquals(60, later.jobPollIntervalSec)
        // A null response leaves the tunables unchanged.
        assertEquals(later, later.withResponse(null))

        val base = AgentConfigData(" http://h/ ", 1, "t", "a", "m", devicePushIntervalSec = 240)
        // Set tunables override the config, unset ones keep its values (240 here), and the base
        // URL is trimmed and loses its trailing slash.
        val cfg = later.apply(base)
        assertEquals(600, cfg.heartbeatIntervalSec)
        assertEquals(9, cfg.deviceEventBatchMax)
        assertEquals(240, cfg.devicePushIntervalSec)
        assertEquals("http://h", cfg.baseUrl)
        // A server interval below the default is kept: a 15 s heartbeat and a 3 s poll.
        val fast = RuntimeTunables().withResponse(JSONObject().put("heartbeat_interval_sec", 15).put("job_poll_interval_sec", 3)).apply(base)
        assertEquals(listOf(15, 3), listOf(fast.heartbeatIntervalSec, fast.jobPollIntervalSec))
    }

    @Test
    fun isHealthyNeedsAliveConnectedAndRecentHeartbeat() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val state = StateStore(app)
        // The same prefs file StateStore uses, so its heartbeat time and interval can be written
        // directly.
        val prefs = app.getSharedPreferences("evlavex_device_agent_prefs", Context.MODE_PRIVATE)
        assertFalse(state.isHealthy(serviceAlive = true)) // never connected

        // Stores a 100 s interval and the current time, and marks the store connected.
        state.markHeartbeatOk(100)
        assertTrue(state.isConnected)
        assertTrue(state.isHealthy(serviceAlive = true))
        assertFalse(state.isHealthy(serviceAlive = false))

        // 200 s old: within 3 intervals of 100 s, beyond the 180 s floor for 60 s.
        val old = System.currentTimeMillis() - 200_000
        // Written directly, so the heartbeat is exactly 200 s old.
        prefs.edit().putLong("state_last_heartbeat_ok_ms", old).commit()
        assertTrue(state.isHealthy(serviceAlive = true))
        prefs.edit().putInt("state_heartbeat_interval_sec", 60).commit()
        assertFalse(state.isHealthy(serviceAlive = true))
        // A clock that moved back reads unhealthy too.
        prefs.edit().putLong("state_last_heartbeat_ok_ms", System.currentTimeMillis() + 60_000).commit()
        assertFalse(state.isHealthy(serviceAlive = true))

        state.markHeartbeatOk(60)
        state.authProblem = ""
        assertFalse(state.isHealthy(serviceAlive = true))
    }

    @Test
    fun fromResponseReadsErrorFormsAndEnvelopeFlags() {
        // No error key, a JSON null error and a false error all mean success, so no exception is
        // built.
        assertNull(AgentApiException.fromResponse(JSONObject().put("ok", true), "fb"))
        assertNull(AgentApiException.fromResponse(JSONObject().put("error", JSONObject.NULL), "fb"))
        assertNull(AgentApiException.fromResponse(JSONObject().put("error", false), "fb"))

        // The envelope carries status "Unauthorized", backoff_sec, re_register_required and
        // drop_credentials; the error object has only a message, which is used as the code.
        val e = AgentApiException.fromResponse(
            JSONObject().put("error", JSONObject().put("message", "boom")).put("status", "Unauthorized")
                .put("backoff_sec", 120).put("re_register_required", true).put("drop_credentials", true), "fb"
        )!!
        assertEquals("boom", e.code)
        assertTrue(e.isUnauthorized && e.reRegisterRequired && e.dropCredentials)
        assertEquals(120, e.backoffSec)

        // An explicit code wins over the message.
        assertEquals("c1", AgentApiException.fromResponse(JSONObject().put("error", JSONObject().put("code", "c1").put("message", "m")), "fb")!!.code)
        // An empty error object or a blank string gives the fallback code "fb".
        assertEquals("fb", AgentApiException.fromResponse(JSONObject().put("error", JSONObject()), "fb")!!.code)
        assertEquals("fb", AgentApiException.fromResponse(JSONObject().put("error", " "), "fb")!!.code)
        // A string error is the code itself; invalid_token counts as unauthorized, but credentials
        // are dropped only when the envelope asks.
        val plain = AgentApiException.fromResponse(JSONObject().put("error", "invalid_token"), "fb")!!
        assertTrue(plain.isUnauthorized && !plain.dropCredentials)
        // An error of true still raises, but is not taken as unauthorized.
        assertFalse(AgentApiException.fromResponse(JSONObject().put("error", true), "fb")!!.isUnauthorized)
    }

    @Test
    fun invalidAgentCodeMatchesKnownCodesAsSubstringsIgnoringCase() {
        // Codes are trimmed and matched as substrings regardless of case, so both invalid_token
        // and token_invalid match inside longer text.
        assertTrue(isInvalidAgentCode(" Invalid_Token_X "))
        assertTrue(isInvalidAgentCode("AGENT_NOT_FOUND_OR_UNAUTHORIZED"))
        assertTrue(isInvalidAgentCode("x token_invalid"))
        assertFalse(isInvalidAgentCode(null))
        assertFalse(isInvalidAgentCode("   "))
        // Neither "invalid_credentials" nor a bare "token" contains any of the matched codes.
        assertFalse(isInvalidAgentCode("invalid_credentials"))
        assertFalse(isInvalidAgentCode("token"))
    }
}
