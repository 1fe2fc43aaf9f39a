/*
 * Sends a heartbeat using a copy of saved with baseUrl replaced by normalized, and returns the
 * JSON reply.
 */
package com.evlavex.deviceagent

import com.evlavex.deviceagent.data.AgentConfigData
import com.evlavex.deviceagent.net.EvlavexApi
import org.json.JSONObject

suspend fun testConnectionHeartbeat(
    api: EvlavexApi,
    saved: AgentConfigData,
    normalized: String
): JSONObject {
    return api.heartbeat(saved.copy(baseUrl = normalized))
}
