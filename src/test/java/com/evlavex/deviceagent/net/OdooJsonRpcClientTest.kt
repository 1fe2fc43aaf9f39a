/*
 * Tests OdooJsonRpcClient.postJson against a MockWebServer. Each test queues canned responses,
 * makes a call, and then checks the request that was sent, the value returned or the exception
 * thrown. Covered are unwrapping the JSON-RPC envelope, choosing the error message, handling HTTP
 * status codes and retrying dropped connections.
 */
package com.evlavex.deviceagent.net

import com.evlavex.deviceagent.compat.AgentApiException
import java.io.IOException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OdooJsonRpcClientTest {
    private val server = MockWebServer().apply { start() }

    /**
     * retries sets how many extra attempts are allowed; a 0.01 s backoff keeps the retry tests
     * fast.
     */
    private fun client(retries: Int = 0) =
        OdooJsonRpcClient(server.url("/").toString(), retries = retries, retryBackoffSec = 0.01)

    private fun reply(body: JSONObject) = server.enqueue(MockResponse().setBody(body.toString()))

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun resultIsUnwrappedAndErrorsRaisedWithTheirMessage() {
        reply(JSONObject().put("jsonrpc", "2.0").put("id", 1).put("result", JSONObject().put("ok", 1)))
        assertEquals(1, (client().postJson("/hw_agent/x", JSONObject().put("a", 2)) as JSONObject).getInt("ok"))
        val sent = server.takeRequest()
        assertEquals("/hw_agent/x", sent.path)
        val rpc = JSONObject(sent.body.readUtf8())
        // The caller's object is sent as params of a JSON-RPC request whose method is "call".
        assertEquals("call" to 2, rpc.getString("method") to rpc.getJSONObject("params").getInt("a"))

        reply(JSONObject().put("error", JSONObject().put("code", 200).put("message", "Odoo Server Error")
            .put("data", JSONObject().put("message", "Acceso denegado"))))
        // When the error has data.message, that text is preferred over the top-level message.
        assertEquals("Acceso denegado", assertThrows(AgentApiException::class.java) { client().postJson("/x", null) }.message)
        reply(JSONObject().put("error", JSONObject().put("code", -32601).put("message", "Method not found")))
        // With no data, the top-level message is used.
        assertEquals("Method not found", assertThrows(AgentApiException::class.java) { client().postJson("/x", null) }.message)
    }

    @Test
    fun http401IsUnauthorizedOtherStatusIsPlainError() {
        server.enqueue(MockResponse().setResponseCode(401))
        // A 401 becomes an AgentApiException flagged as unauthorized.
        assertTrue(assertThrows(AgentApiException::class.java) { client(retries = 2).postJson("/x", null) }.isUnauthorized)
        server.enqueue(MockResponse().setResponseCode(500))
        // A 500 surfaces as a RuntimeException that is not an AgentApiException.
        val e = assertThrows(RuntimeException::class.java) { client(retries = 2).postJson("/x", null) }
        assertFalse(e is AgentApiException)
        // Only two requests in all, one per status, so neither status response was retried even
        // though retries is 2.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun droppedConnectionIsRetried() {
        repeat(3) { server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)) }
        reply(JSONObject().put("result", "done"))
        // Three disconnects with retries = 3 make four attempts, and the fourth gets the result.
        assertEquals("done", client(retries = 3).postJson("/x", null))

        repeat(3) { server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)) }
        // With retries = 0, the first disconnect surfaces as an IOException.
        assertThrows(IOException::class.java) { client(retries = 0).postJson("/x", null) }
    }
}
