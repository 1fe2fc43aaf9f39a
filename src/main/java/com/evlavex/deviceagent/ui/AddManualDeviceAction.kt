/*
 * Click handler for the manual-entry form: it passes the typed IP/port and name to the view
 * model's addManualIp, then clears both fields and hides the form.
 */
package com.evlavex.deviceagent.ui

import androidx.compose.runtime.MutableState

import com.evlavex.deviceagent.MainViewModel

internal class AddManualDeviceAction(
    private val vm: MainViewModel,
    private val manualIpPort: MutableState<String>,
    private val manualName: MutableState<String>,
    private val showManual: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val ipPort: String = readManualIpPort(manualIpPort)
        val name: String = readManualName(manualName)
        vm.addManualIp(ipPort, name)
        // Fields are cleared only after addManualIp has taken the values just read.
        writeManualIpPort(manualIpPort, "")
        writeManualName(manualName, "")
        writeShowManual(showManual, false)
    }
}
