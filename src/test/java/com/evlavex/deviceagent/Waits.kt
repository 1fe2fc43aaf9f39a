package com.evlavex.deviceagent

/** Polls [cond] every 20 ms until it holds; fails once [timeoutMs] has passed. */
fun waitUntil(timeoutMs: Long = 5_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}
