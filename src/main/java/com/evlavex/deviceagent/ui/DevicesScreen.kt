/*
 * Builds the device-management screen from MainViewModel state: a scan button that first asks for
 * BLUETOOTH_CONNECT where needed, a dialog to add a device by IP and port, an upload button, bulk
 * select and clear buttons, and two lists of detected and selected devices. A LaunchedEffect
 * watches the upload flag and the last successful push value, and moves to the status screen once
 * per new successful push. Each list entry is drawn by DeviceRow, whose second line comes from
 * formatDeviceLine. The small state accessors read and write the same MutableState holders that
 * back the manual-entry dialog.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Divider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.evlavex.deviceagent.MainViewModel
import com.evlavex.deviceagent.data.DeviceInfo
import com.evlavex.deviceagent.util.PermissionUtils

/**
 * requestPermissions gets the permissions to request plus a callback that takes one Boolean for
 * the overall grant; the screen scans only when that Boolean is true.
 */
@Composable
fun DevicesScreen(
    vm: MainViewModel,
    requestPermissions: (Array<String>, (Boolean) -> Unit) -> Unit,
    onGoToStatus: () -> Unit
) {
    // The dialog fields live in remember, so they survive recomposition but reset when the screen
    // leaves composition; they are also cleared by hand after a confirmed add.
    var showManual by remember { mutableStateOf(false) }
    var manualIpPort by remember { mutableStateOf("") }
    var manualName by remember { mutableStateOf("") }

    // prevUploading holds the value of vm.uploading from the previous effect run, so the effect
    // can detect the true-to-false edge that marks the end of an upload.
    var prevUploading by remember { mutableStateOf(false) }
    // Seeded with the current value so that a push that already succeeded before this screen
    // opened does not trigger navigation.
    var lastPushOkSeen by remember { mutableStateOf(vm.lastDevicesPushOk) }
    // When an upload finishes with a new successful push, switch to the status screen
    LaunchedEffect(vm.uploading, vm.lastDevicesPushOk) {
        // Trace: uploading goes false to true, the check fails and prevUploading becomes true;
        // then it goes true to false while lastDevicesPushOk changes from "" to a new value, so it
        // navigates. The new value must already be set when uploading turns false; a later change
        // alone finds prevUploading false.
        if (prevUploading && !vm.uploading) {
            val pushOk = vm.lastDevicesPushOk
            if (pushOk.isNotBlank() && pushOk != lastPushOkSeen) {
                lastPushOkSeen = pushOk
                onGoToStatus()
            }
        }
        // Updated after the check so that the comparison above always sees the previous run's
        // value.
        prevUploading = vm.uploading
    }

    Column(
        modifier = Modifier
            .padding(16.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Dispositivos", style = MaterialTheme.typography.titleLarge)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Disabled while vm.scanning is true, so a second scan can't be started from here
            // until the first one ends.
            Button(
                onClick = {
                    val perms = buildList {
                        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API 31);
                        // on older versions the list stays empty and the scan starts at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !PermissionUtils.hasBluetoothConnect(vm.getApplication<Application>())) {
                            add(Manifest.permission.BLUETOOTH_CONNECT)
                        }
                    }
                    if (perms.isNotEmpty()) {
                        // On a denial nothing happens: there is no scan and no message.
                        requestPermissions(perms.toTypedArray()) { granted ->
                            if (granted) vm.scanDevices()
                        }
                    } else {
                        vm.scanDevices()
                    }
                },
                enabled = !vm.scanning
            ) { Text("Escanear") }

            Button(
                onClick = { showManual = true }
            ) { Text("Agregar manual") }

            // Disabled while uploading; the end of this upload is what the LaunchedEffect above
            // reacts to.
            Button(
                onClick = { vm.uploadSelectedDevices() },
                enabled = !vm.uploading
            ) { Text("Enviar") }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            TextButton(onClick = { vm.addAllDetectedToSelection() }) {
                Text("Agregar todos")
            }
            TextButton(onClick = { vm.clearSelection() }) {
                Text("Quitar todos")
            }
            Spacer(Modifier.weight(1f))
            // Shows the size of selectedIds, which is the set the row buttons and the bulk buttons
            // change.
            Text("Seleccionados: ${vm.selectedIds.size}")
        }

        if (vm.scanning) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        Divider()

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Detectados", style = MaterialTheme.typography.titleMedium)
                if (vm.discoveredDevices.isEmpty()) {
                    Text("(Aún no hay dispositivos. Toca 'Escanear' o agrega uno manual.)")
                } else {
                    LazyColumn {
                        // Keys must be unique within the list, because Compose lazy lists reject
                        // duplicate keys, so no two detected devices may share a localId.
                        items(vm.discoveredDevices, key = { it.localId }) { d ->
                            val isSelected = vm.selectedIds.contains(d.localId)
                            DeviceRow(
                                info = d,
                                isSelected = isSelected,
                                onToggle = ToggleSelectionAction(vm, d),
                                selectedLabel = "Eliminar",
                                unselectedLabel = "Agregar"
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Seleccionados", style = MaterialTheme.typography.titleMedium)
                // Read again on every recomposition. Rows in this list are passed isSelected =
                // true, so their button always reads "Eliminar".
                val selected = vm.selectedDevicesSnapshot()
                if (selected.isEmpty()) {
                    Text("(No hay dispositivos seleccionados)")
                } else {
                    LazyColumn {
                        items(selected, key = { it.localId }) { d ->
                            DeviceRow(
                                info = d,
                                isSelected = true,
                                onToggle = ToggleSelectionAction(vm, d),
                                selectedLabel = "Eliminar",
                                unselectedLabel = "Agregar"
                            )
                        }
                    }
                }
            }
        }
    }

    // Placed outside the Column; AlertDialog shows in its own window above the screen.
    if (showManual) {
        AlertDialog(
            onDismissRequest = { showManual = false },
            title = { Text("Agregar dispositivo (IP:PUERTO)") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Input is checked only for being non-blank after trim, so "  " keeps Agregar
                    // disabled. The untrimmed text goes to addManualIp, and any format checking is
                    // left to that method.
                    OutlinedTextField(
                        value = manualIpPort,
                        onValueChange = { manualIpPort = it },
                        label = { Text("Ejemplo: 192.168.1.50:3000") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Ascii)
                    )
                    // A blank name is passed to addManualIp as is; the device then gets its default
                    // name.
                    OutlinedTextField(
                        value = manualName,
                        onValueChange = { manualName = it },
                        label = { Text("Nombre (opcional)") },
                        singleLine = true
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        vm.addManualIp(manualIpPort, manualName)
                        manualIpPort = ""
                        manualName = ""
                        showManual = false
                    },
                    enabled = manualIpPort.trim().isNotEmpty()
                ) { Text("Agregar") }
            },
            dismissButton = {
                TextButton(onClick = { showManual = false }) { Text("Cancelar") }
            }
        )
    }
}

/**
 * Shows the device name with the formatted detail line under it and one toggle button whose text
 * depends on isSelected. The defaults are "Quitar" and "Agregar", but DevicesScreen passes
 * "Eliminar" for the selected state.
 */
@Composable
private fun DeviceRow(
    info: DeviceInfo,
    isSelected: Boolean,
    onToggle: () -> Unit,
    selectedLabel: String = "Quitar",
    unselectedLabel: String = "Agregar"
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) gives the text all the width left after the button, so the button stays at
        // the right edge and long names wrap instead of pushing it off.
        Column(modifier = Modifier.weight(1f)) {
            Text(info.name, style = MaterialTheme.typography.bodyLarge)
            Text(formatDeviceLine(info), style = MaterialTheme.typography.bodySmall)
        }
        TextButton(onClick = onToggle) {
            Text(if (isSelected) selectedLabel else unselectedLabel)
        }
    }
}

/**
 * The compiled form of the row above, as the list helper classes (DeviceItemContent,
 * SelectedDeviceItemContent) call it: null labels take the defaults.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
@JvmName("deviceRowWithComposer") // the composable above compiles to this same JVM signature
internal fun DeviceRow(
    d: DeviceInfo,
    selected: Boolean,
    onToggle: () -> Unit,
    actionLabel: String?,
    trailingLabel: String?,
    composer: Composer,
    changed: Int,
    default: Int
) {
    val row: @Composable () -> Unit = { DeviceRow(d, selected, onToggle, actionLabel ?: "Quitar", trailingLabel ?: "Agregar") }
    (row as (Composer, Int) -> Unit)(composer, 1)
}

// Dialog state accessors used by the dialog's helper classes (AddManualDeviceAction, CloseManualAction, ...).
internal fun readManualIpPort(state: MutableState<String>): String = state.value
/**
 * Writing through the holder changes the same state the dialog's text field reads, so the field
 * recomposes with the new text.
 */
internal fun writeManualIpPort(state: MutableState<String>, value: String) { state.value = value }
internal fun readManualName(state: MutableState<String>): String = state.value
internal fun writeManualName(state: MutableState<String>, value: String) { state.value = value }
/**
 * Setting false removes the dialog on the next recomposition; it does not clear the two text
 * fields.
 */
internal fun writeShowManual(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun formatDeviceLine(device: DeviceInfo): String {
    val parts = mutableListOf<String>()
    parts += "[${device.type}]"
    parts += device.localId
    // A null, empty or whitespace-only iface is left out, so no "iface=" with nothing after it
    // appears.
    device.iface?.takeIf { it.isNotBlank() }?.let { parts += "iface=$it" }
    // Unlike iface, the address is added with no label, and a blank address is dropped the same
    // way.
    device.ipPort?.takeValue()?.let { parts += it }
    return parts.joinToString(" ")
}

/**
 * Returns null for empty or whitespace-only strings, which makes the ?.let above skip them.
 */
private fun String.takeValue(): String? = takeIf { it.isNotBlank() }
