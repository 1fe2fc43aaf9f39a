/*
 * Registers through api.registerWithLogin with the credentials and names; installId is the only
 * field taken from saved.
 */
package com.evlavex.deviceagent

import com.evlavex.deviceagent.data.AgentConfigData
import com.evlavex.deviceagent.net.EvlavexApi

suspend fun registerAgentWithLogin(
    api: EvlavexApi,
    user: String,
    pass: String,
    name: String,
    machineName: String,
    saved: AgentConfigData
): Pair<Long, String> {
    return api.registerWithLogin(user, pass, name, machineName, installId = saved.installId)
}
