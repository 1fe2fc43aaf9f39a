/*
 * Drives MainViewModel's connection jobs under Robolectric against an HwAgentServer that accepts
 * only fixed values. register_with_login returns agent 7 with token tok7 for admin/secret, and
 * heartbeat accepts only agent 5 with tok5, otherwise reporting unauthorized. Each test triggers a
 * job and then calls settle before asserting. ConfigStore gives the tests the saved configuration
 * that the view model reads and writes, so they can seed it or inspect it.
 */
package com.evlavex.deviceagent

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.evlavex.deviceagent.data.ConfigStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Conexión tab jobs (Probar conexión, Registrar agente, stored agent checked at start) through MainViewModel. */
@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = ConfigStore(app)
    private val server = HwAgentServer().apply {
        on("/hw_agent/register_with_login") { p ->
            if (p.optString("login") == "admin" && p.optString("password") == "secret") {
                JSONObject().put("ok", true).put("agent_id", 7).put("token", "tok7")
            } else JSONObject().put("ok", false).put("error", "invalid_credentials")
        }
        on("/hw_agent/heartbeat") { p ->
            if (p.optLong("agent_id") == 5L && p.optString("token") == "tok5") JSONObject().put("ok", true)
            else JSONObject().put("ok", false).put("error", "agent_not_found_or_unauthorized").put("status", "unauthorized")
        }
    }

    @After
    fun tearDown() {
        // Runs any queued main-looper work before the server shuts down.
        shadowOf(Looper.getMainLooper()).idle()
        server.close()
    }

    /**
     * Polls for up to 10 seconds. Each round runs queued main-looper work and returns once
     * busyConnection is false and the message no longer ends in "...", which marks in-progress
     * text. Otherwise it fails and reports the last message.
     */
    private fun MainViewModel.settle(): MainViewModel {
        val end = System.currentTimeMillis() + 10_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            if (!busyConnection && !connectionMessage.endsWith("...")) return this
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        throw AssertionError("still busy: $connectionMessage")
    }

    @Test
    fun probarConexionWithoutAgentChecksHttp() {
        val vm = MainViewModel(app)
        vm.testConnection()
        // With no URL the call only sets the toast, so no settle is needed here.
        assertEquals("Falta URL", vm.toastMessage)
        // The trailing slash must be accepted. The HTTP check sends a GET, which HwAgentServer
        // does not record, so calls stays empty.
        vm.baseUrl = server.url + "/"
        vm.testConnection()
        assertEquals("Conexión OK (HTTP).", vm.settle().connectionMessage)
        assertTrue(server.calls.isEmpty())
    }

    @Test
    fun registrarAgenteSavesCredentialsAndRefusesWrongPassword() {
        val vm = MainViewModel(app)
        vm.baseUrl = server.url + "/"
        vm.login = "admin"
        vm.password = "wrong"
        vm.registerAgent()
        assertEquals("Error: Usuario o contraseña incorrectos.", vm.settle().connectionMessage)
        // The password field is cleared after every attempt, whether it failed or succeeded.
        assertEquals("", vm.password)
        assertFalse(store.load().hasCredentials())

        vm.password = "secret"
        vm.registerAgent()
        assertEquals("Agente registrado y configuración guardada.", vm.settle().connectionMessage)
        assertEquals("", vm.password)
        val cfg = store.load()
        assertEquals(Triple(server.url, 7L, "tok7"), Triple(cfg.baseUrl, cfg.agentId, cfg.token))
        // The install id sent at registration must equal the one kept in the saved config.
        assertEquals(cfg.installId, server.callsTo("/hw_agent/register_with_login").last().params.getString("install_id"))
        assertTrue(vm.agentValidated)
    }

    @Test
    fun storedAgentValidatedAtStartOrShownAsUnknown() {
        store.save(store.load().copy(baseUrl = server.url, agentId = 5, token = "tok5"))
        // Building the view model with a stored agent starts a heartbeat by itself, hence the
        // settle before the assertions.
        val vm = MainViewModel(app).settle()
        assertEquals("Agente validado (ID 5).", vm.connectionMessage)
        assertEquals("5", vm.agentIdDisplay)
        vm.testConnection()
        assertEquals("Conexión OK (heartbeat válido con el agente guardado).", vm.settle().connectionMessage)
        // Two heartbeats: one from the start-up check and one from testConnection.
        assertEquals(2, server.callsTo("/hw_agent/heartbeat").size)

        store.save(store.load().copy(token = "revoked"))
        // With token "revoked" the start-up heartbeat gets unauthorized, so the agent stays
        // unvalidated.
        val stale = MainViewModel(app).settle()
        assertTrue(stale.connectionMessage, stale.connectionMessage.startsWith("El servidor no reconoce el agente guardado (ID 5)."))
        assertFalse(stale.agentValidated)
    }
}
