package com.evlavex.deviceagent

import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * Test double of the hw_agent server on a loopback MockWebServer: answers each JSON-RPC path with
 * the `result` its handler builds from the request's params, and records every call.
 */
class HwAgentServer : AutoCloseable {
    class Call(val path: String, val params: JSONObject)

    val calls = CopyOnWriteArrayList<Call>()
    private val handlers = HashMap<String, (JSONObject) -> Any?>()
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                if (request.method == "GET") return MockResponse().setBody("ok")
                val params = JSONObject(request.body.readUtf8()).optJSONObject("params") ?: JSONObject()
                calls.add(Call(path, params))
                val handler = synchronized(handlers) { handlers[path] } ?: return MockResponse().setResponseCode(404)
                val result = try { handler(params) } catch (e: HttpStatus) { return MockResponse().setResponseCode(e.code) }
                return MockResponse().setHeader("Content-Type", "application/json")
                    .setBody(JSONObject().put("jsonrpc", "2.0").put("id", 1).put("result", result ?: JSONObject.NULL).toString())
            }
        }
        server.start()
    }

    /** Thrown by a handler to answer with a bare HTTP status. */
    class HttpStatus(val code: Int) : RuntimeException()

    val url: String get() = server.url("/").toString().trimEnd('/')

    fun on(path: String, handler: (JSONObject) -> Any?) = synchronized(handlers) { handlers[path] = handler }

    fun callsTo(path: String): List<Call> = calls.filter { it.path == path }

    override fun close() = server.shutdown()
}
