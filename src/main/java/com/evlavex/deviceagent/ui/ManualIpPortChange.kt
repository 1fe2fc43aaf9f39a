/*
 * Text-change handler that stores each new IP/port input in the manualIpPort state.
 */
package com.evlavex.deviceagent.ui

import androidx.compose.runtime.MutableState

internal class ManualIpPortChange(private val manualIpPort: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        writeManualIpPort(manualIpPort, it)
    }
}
