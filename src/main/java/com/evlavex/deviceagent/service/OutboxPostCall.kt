package com.evlavex.deviceagent.service

import com.evlavex.deviceagent.net.EvlavexApi

import org.json.JSONObject

/**
 * Envía un resultado pendiente del outbox al endpoint indicado
 * mediante EvlavexApi.postRaw.
 */
internal class OutboxPostCall(
    private val api: EvlavexApi
) : (String, JSONObject) -> Any? {
    /**
     * The value from postRaw is returned unchanged to the caller.
     */
    override fun invoke(endpoint: String, params: JSONObject): Any? {
        return api.postRaw(endpoint, params)
    }
}
