/*
 * Passes the config and selected devices to api.pushDevices and returns the JSON object it yields.
 */
package com.evlavex.deviceagent

import com.evlavex.deviceagent.data.AgentConfigData
import com.evlavex.deviceagent.data.DeviceInfo
import com.evlavex.deviceagent.net.EvlavexApi
import org.json.JSONObject

suspend fun pushSelectedDevices(
    api: EvlavexApi,
    cfg: AgentConfigData,
    selected: List<DeviceInfo>
): JSONObject {
    return api.pushDevices(cfg, selected)
}
