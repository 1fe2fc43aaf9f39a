package com.evlavex.deviceagent

import com.evlavex.deviceagent.data.AgentConfigData
import com.evlavex.deviceagent.net.EvlavexApi
import org.json.JSONObject

suspend fun validateAgentHeartbeat(api: EvlavexApi, cfg: AgentConfigData): JSONObject {
    // Uses cfg's own baseUrl, unlike the variants that override it.
    return api.heartbeat(cfg)
}
