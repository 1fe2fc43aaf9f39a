/*
 * Shows a status tab that reads its state from MainViewModel and lets the user refresh it, start
 * or stop the agent foreground service, and reset the stored agent credentials. Starting the
 * service goes through the caller-supplied requestPermissions callback. That callback gets the
 * runtime permissions that are still missing and reports back a single Boolean. The service starts
 * and the status refreshes only when that Boolean is true; otherwise a toast message is set on the
 * view model. Configuration and service values are read directly from view model properties and
 * drawn as label/value rows by Labeled.
 */
package com.evlavex.deviceagent.ui

import android.Manifest
import android.app.Application
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evlavex.deviceagent.MainViewModel
import com.evlavex.deviceagent.service.AgentForegroundService
import com.evlavex.deviceagent.util.PermissionUtils

@Composable
fun StatusScreen(vm: MainViewModel, requestPermissions: (Array<String>, (Boolean) -> Unit) -> Unit) {
    Column(
        modifier = Modifier.padding(16.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Estado", style = MaterialTheme.typography.titleLarge)

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            Button(onClick = { vm.refreshStatus() }) { Text("Actualizar") }
            // The weighted Spacer takes the free width, which pushes the start or stop button to
            // the far end of the row.
            Spacer(Modifier.weight(1f))
            // Only one of the stop or start buttons is shown, chosen by vm.serviceRunning at the
            // time of composition.
            if (vm.serviceRunning) {
                Button(onClick = { AgentForegroundService.stop(vm.getApplication<Application>()) }) { Text("Detener Servicio") }
            } else {
                Button(
                    onClick = {
                        // Ask only for the runtime permissions still missing before starting the service
                        val perms = mutableListOf<String>()
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionUtils.hasNotifications(vm.getApplication<Application>())) {
                            perms += Manifest.permission.POST_NOTIFICATIONS
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !PermissionUtils.hasBluetoothConnect(vm.getApplication<Application>())) {
                            perms += Manifest.permission.BLUETOOTH_CONNECT
                        }
                        if (perms.isNotEmpty()) {
                            requestPermissions(perms.toTypedArray()) { ok: Boolean ->
                                if (ok) {
                                    AgentForegroundService.start(vm.getApplication<Application>())
                                    // refreshStatus follows the start request so the displayed
                                    // status is reloaded after the start.
                                    vm.refreshStatus()
                                } else {
                                    vm.toastMessage = "No se otorgaron permisos necesarios para el servicio."
                                }
                            }
                        } else {
                            // When nothing is missing, the service starts at once, the same way as
                            // in the granted branch.
                            AgentForegroundService.start(vm.getApplication<Application>())
                            vm.refreshStatus()
                        }
                    },
                    enabled = vm.hasCredentialsStored,
                ) { Text("Iniciar Servicio") }
            }
        }
        if (!vm.hasCredentialsStored) {
            Text("Primero registra el agente en la pestaña Conexión para obtener Agent ID y Token.", style = MaterialTheme.typography.bodyMedium)
        }

        Divider()

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Configuración", style = MaterialTheme.typography.titleMedium)
                Labeled("Base URL", vm.baseUrl)
                Labeled("SSL verify", vm.verifySsl.toString())
                Labeled("Validado", vm.agentValidated.toString())
                // The Agent ID is shown only after validation. The token value itself is never
                // shown: it appears as "(presente)" only when validated and non-blank. For
                // example, validated with a blank tokenDisplay still shows "(oculto)".
                Labeled("Agent ID", if (vm.agentValidated) vm.agentIdDisplay else "(oculto)")
                Labeled("Token", if (vm.agentValidated && vm.tokenDisplay.isNotBlank()) "(presente)" else "(oculto)")
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Servicio", style = MaterialTheme.typography.titleMedium)
                Labeled("En ejecución", vm.serviceRunning.toString())
                Labeled("Conectado", vm.connected.toString())
                Labeled("Último heartbeat OK", vm.lastHeartbeatOk)
                Labeled("Último push dispositivos OK", vm.lastDevicesPushOk)
                Labeled("Último pull jobs", vm.lastJobsPull)
                Labeled("Último job OK", vm.lastJobOk)
                Labeled("Último job Error", vm.lastJobError)
                Labeled("Último error", vm.lastError)
            }
        }

        // Reset is disabled while serviceRunning is true, so this button cannot clear credentials
        // while the screen reports the service as running.
        TextButton(
            onClick = { vm.clearStoredAgentCredentials() },
            enabled = !vm.serviceRunning,
        ) { Text("Reset agente") }
    }
}

/**
 * Label and value each get half of the row width through equal 0.5 weights. Any blank value, empty
 * or whitespace only, is drawn as "-", so an empty lastError shows "-".
 */
@Composable
private fun Labeled(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Text(label, modifier = Modifier.weight(0.5f), style = MaterialTheme.typography.bodySmall)
        Text(if (value.isBlank()) "-" else value, modifier = Modifier.weight(0.5f), style = MaterialTheme.typography.bodySmall)
    }
}
