/*
 * Renders the connection form as a view over MainViewModel. Each field shows a view-model property
 * and writes every change straight back, so the view model owns the values, and they must be
 * Compose state for edits to appear on screen. The two buttons call testConnection and
 * registerAgent. The progress bar follows busyConnection, and the result text appears only when
 * connectionMessage is not blank.
 */
package com.evlavex.deviceagent.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.evlavex.deviceagent.MainViewModel

@Composable
fun ConnectionScreen(vm: MainViewModel) {
    // Scrolls so the buttons stay reachable below the five fields on a small screen.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Conexión", style = MaterialTheme.typography.titleLarge)

        OutlinedTextField(
            value = vm.baseUrl,
            onValueChange = { vm.baseUrl = it },
            label = { Text("Base URL") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = vm.login,
            onValueChange = { vm.login = it },
            label = { Text("Usuario") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The mask changes only what is drawn; vm.password still holds the typed text.
        OutlinedTextField(
            value = vm.password,
            onValueChange = { vm.password = it },
            label = { Text("Contraseña") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = vm.agentName,
            onValueChange = { vm.agentName = it },
            label = { Text("Nombre del agente") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label the leftover width, which pushes the switch to the end of
            // the row.
            Text("Verificar SSL", modifier = Modifier.weight(1f))
            Switch(checked = vm.verifySsl, onCheckedChange = { vm.verifySsl = it })
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Both buttons are disabled while busyConnection is true, so a second test or
            // registration cannot start until the current one ends.
            Button(onClick = { vm.testConnection() }, enabled = !vm.busyConnection) { Text("Probar conexión") }
            Button(onClick = { vm.registerAgent() }, enabled = !vm.busyConnection) { Text("Registrar agente") }
        }

        if (vm.busyConnection) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        if (vm.connectionMessage.isNotBlank()) {
            Text(vm.connectionMessage, style = MaterialTheme.typography.bodyMedium)
        }
        // The agent ID is shown only after validation, so a stored ID that the server rejected
        // stays hidden.
        if (vm.agentValidated) {
            Text("Agent ID: ${vm.agentIdDisplay}", style = MaterialTheme.typography.bodyMedium)
        }
    }
}
