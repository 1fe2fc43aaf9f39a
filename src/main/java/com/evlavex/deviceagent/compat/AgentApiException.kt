package com.evlavex.deviceagent.compat

import org.json.JSONObject

/**
 * Represents an API error response.
 *
 * This exception carries the parsed error details from the response envelope.
 */
class AgentApiException(
    val code: String,
    message: String,
    val status: String = "",
    val backoffSec: Int = 0,
    val reRegisterRequired: Boolean = false,
    val dropCredentials: Boolean = false,
) : RuntimeException(message) {

    /** True when the server says our agent credentials are no longer valid. */
    val isUnauthorized: Boolean
        get() = status.equals("unauthorized", true)
                || com.evlavex.deviceagent.compat.isInvalidAgentCode(code)

    companion object {
        /**
         * Parse a JSON envelope that may contain an "error" field.
         * Returns null if the response carries no error (missing, null or false).
         */
        fun fromResponse(res: JSONObject, fallback: String): AgentApiException? {
            // A missing "error" key, or one that is JSON null, false or of no known form, means
            // the response carries no error.
            if (!res.has("error")) return null
            val errRaw = res.opt("error")
            val errCode = when {
                // The object form takes its "code", then its "message", then the fallback. A blank
                // result also falls back.
                errRaw is JSONObject -> errRaw.optString("code", errRaw.optString("message", fallback))
                errRaw == JSONObject.NULL -> return null
                // Strings, numbers and true become their text, so "error": true gives the code
                // "true".
                errRaw != null && errRaw != false -> errRaw.toString()
                else -> return null
            }.ifBlank { fallback }

            // Status, backoff and the credential flags come from the top-level envelope, not from
            // the error object.
            return AgentApiException(
                code = errCode,
                message = errCode,
                status = res.optString("status", ""),
                backoffSec = res.optInt("backoff_sec", 0),
                reRegisterRequired = res.optBoolean("re_register_required", false),
                dropCredentials = res.optBoolean("drop_credentials", false),
            )
        }
    }
}
