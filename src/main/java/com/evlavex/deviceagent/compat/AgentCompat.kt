package com.evlavex.deviceagent.compat

/**
 * Helpers that centralize the logic for detecting auth errors, both from
 * AgentApiException instances and from plain error code text.
 */

/** Known error code substrings that mean "credentials are invalid". */
private val INVALID_CODE_PATTERNS = listOf(
    "agent_not_found_or_unauthorized",
    "not_found_or_unauthorized",
    "invalid_token",
    "token_invalid",
)

/** Check if an error code string indicates invalid credentials. */
fun isInvalidAgentCode(code: String?): Boolean {
    val normalized = code?.trim()?.lowercase().orEmpty()
    // Null, empty or whitespace-only codes never count as invalid.
    if (normalized.isBlank()) return false
    // The match ignores case and surrounding spaces and works on substrings. For example, "
    // Invalid_Token_X " matches "invalid_token".
    return INVALID_CODE_PATTERNS.any { normalized == it || normalized.contains(it) }
}

/**
 * Check if an error message text contains patterns that indicate
 * an invalid/unauthorized agent state.
 */
fun looksLikeInvalidAgentErrorText(text: String?): Boolean {
    return isInvalidAgentCode(text)
}

/**
 * Walk the entire exception cause chain looking for an unauthorized AgentApiException.
 */
fun isUnauthorizedError(e: Throwable?): Boolean {
    var cur: Throwable? = e
    while (cur != null) {
        // A wrapped unauthorized error anywhere down the cause chain counts, not only the
        // outermost exception.
        if (cur is AgentApiException && cur.isUnauthorized) return true
        cur = cur.cause
    }
    return false
}

/**
 * Extract the unauthorized AgentApiException from a cause chain (or null).
 */
fun unauthorizedOf(e: Throwable?): AgentApiException? {
    var cur: Throwable? = e
    while (cur != null) {
        // This returns the outermost matching exception when several in the chain qualify.
        if (cur is AgentApiException && cur.isUnauthorized) return cur
        cur = cur.cause
    }
    return null
}
