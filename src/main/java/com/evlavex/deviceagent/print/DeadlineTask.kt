package com.evlavex.deviceagent.print

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

// Tarea programada del watchdog: marca que venció el plazo y cierra el recurso.
internal class DeadlineTask(
    private val fired: AtomicBoolean,
    private val target: Closeable
) : Runnable {
    override fun run() {
        // Set the flag before closing, so the blocked call's exception already sees it.
        fired.set(true)
        try {
            target.close()
        } catch (_: Exception) {
        }
    }
}
