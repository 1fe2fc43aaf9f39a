/*
 * Sends a heartbeat using a copy of saved with baseUrl set to normalized, returning the JSON
 * reply.
 */
package com.evlavex.deviceagent

import com.evlavex.deviceagent.data.AgentConfigData
import com.evlavex.deviceagent.net.EvlavexApi
import org.json.JSONObject

suspend fun registerAgentHeartbeat(api: EvlavexApi, saved: AgentConfigData, normalized: String): JSONObject {
    return api.heartbeat(saved.copy(baseUrl = normalized))
}
