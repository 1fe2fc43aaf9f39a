package com.evlavex.deviceagent

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import com.evlavex.deviceagent.service.AgentForegroundService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Android's part for the app's service under Robolectric, where startService/startForegroundService
 * only record the intent: hands each recorded intent to the real AgentForegroundService through
 * Robolectric's service controller, and lists the service as running while it lives.
 */
class ServiceHost(private val app: Application) {
    private var controller: ServiceController<AgentForegroundService>? = null

    val service: AgentForegroundService? get() = controller?.get()

    /** Delivers every service intent the app has sent since the last call. */
    fun pump() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != AgentForegroundService::class.java.name) continue
            val c = controller ?: Robolectric.buildService(AgentForegroundService::class.java, intent).create()
                .also { controller = it; listRunning(true) }
            c.withIntent(intent).startCommand(0, 0)
            if (shadowOf(c.get()).isStoppedBySelf) destroy()
        }
    }

    fun destroy() {
        controller?.destroy()
        controller = null
        listRunning(false)
    }

    private fun listRunning(running: Boolean) {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, AgentForegroundService::class.java)
            started = true
            foreground = true
        }
        shadowOf(am).setServices(if (running) listOf(info) else emptyList())
    }
}
