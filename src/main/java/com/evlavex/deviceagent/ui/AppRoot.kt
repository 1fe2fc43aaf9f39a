/*
 * Builds the app's root screen: a top bar, three tabs that switch between the connection, devices
 * and status screens, and a snackbar that shows the view model's toast messages. One permission
 * launcher is shared by all screens. Its result goes to whichever callback was stored last in a
 * single pending slot. Once credentials are stored and service auto-start is enabled, a keyed
 * effect asks for any missing notification and Bluetooth permissions and then starts the
 * foreground agent service. The helper functions at the end return the permission sets each
 * Android API level needs.
 */
package com.evlavex.deviceagent.ui

import android.Manifest
import android.app.Application
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.evlavex.deviceagent.MainViewModel
import com.evlavex.deviceagent.service.AgentForegroundService
import com.evlavex.deviceagent.util.PermissionUtils

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppRoot(vm: MainViewModel) {
    // The selected tab survives configuration changes; it picks the branch of the when further
    // down.
    var tabIndex by rememberSaveable { mutableStateOf(0) }

    val snackbarHostState = remember { SnackbarHostState() }
    // The effect restarts whenever the message changes. showSnackbar suspends until the snackbar
    // goes away, and only then is the message cleared, so the same text can be shown again later.
    LaunchedEffect(vm.toastMessage) {
        val msg = vm.toastMessage
        if (!msg.isNullOrBlank()) {
            snackbarHostState.showSnackbar(msg)
            vm.toastMessage = null
        }
    }

    // Permissions
    val pendingPermissionCallback = remember { mutableStateOf<((Boolean) -> Unit)?>(null) }
    // The result counts as granted only if every requested permission was granted. The callback is
    // cleared after it runs, so a later result cannot reach an old caller.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { result ->
            val ok = result.values.all { it }
            pendingPermissionCallback.value?.invoke(ok)
            pendingPermissionCallback.value = null
        }
    )

    // These flags are saved across recreation, so auto-start and its permission prompt run at most
    // once while credentials stay stored.
    val autoStartPermissionPrompted = rememberSaveable { mutableStateOf(false) }
    val autoStartAttempted = rememberSaveable { mutableStateOf(false) }

    // The effect runs on first composition and again each time hasCredentialsStored changes;
    // losing credentials resets both flags.
    LaunchedEffect(vm.hasCredentialsStored) {
        if (!vm.hasCredentialsStored) {
            autoStartAttempted.value = false
            autoStartPermissionPrompted.value = false
            return@LaunchedEffect
        }
        if (autoStartAttempted.value) return@LaunchedEffect

        if (!vm.isServiceAutoStartEnabled()) return@LaunchedEffect
        // The attempt is marked before any permission check, so a denied prompt is not retried
        // until the credentials are cleared and stored again.
        autoStartAttempted.value = true

        val ctx = vm.getApplication<Application>()
        val missing = mutableListOf<String>()
        // Only permissions that exist on the running API level are collected; for example, on API
        // 31 or 32 only the two Bluetooth permissions can be missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionUtils.hasNotifications(ctx)) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !PermissionUtils.hasBluetoothConnect(ctx)) {
            missing.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !PermissionUtils.hasBluetoothScan(ctx)) {
            missing.add(Manifest.permission.BLUETOOTH_SCAN)
        }

        if (missing.isNotEmpty()) {
            if (autoStartPermissionPrompted.value) return@LaunchedEffect
            autoStartPermissionPrompted.value = true
            // The service starts only if every missing permission is granted; on denial nothing
            // further happens.
            requestPermissions(permissionLauncher, pendingPermissionCallback, missing.toTypedArray()) { granted ->
                if (granted) {
                    AgentForegroundService.start(ctx)
                    vm.refreshStatus()
                }
            }
        } else {
            AgentForegroundService.start(ctx)
            vm.refreshStatus()
        }
    }

    // The order must match the indices in the when below; onGoToStatus jumps to index 2.
    val tabs = listOf("Conexión", "Dispositivos", "Estado")

    Scaffold(
        topBar = { TopAppBar(title = { Text("Device Agent") }) },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            TabRow(selectedTabIndex = tabIndex) {
                tabs.forEachIndexed { i, title ->
                    Tab(selected = tabIndex == i, onClick = { tabIndex = i }, text = { Text(title) })
                }
            }

            Box(Modifier.fillMaxWidth().weight(1f)) {
            // Any index other than 0, 1 or 2 renders an empty box.
            when (tabIndex) {
                0 -> ConnectionScreen(vm)
                1 -> DevicesScreen(
                    vm = vm,
                    requestPermissions = { perms, cb ->
                        requestPermissions(permissionLauncher, pendingPermissionCallback, perms, cb)
                    },
                    onGoToStatus = { tabIndex = 2 }
                )
                2 -> StatusScreen(
                    vm = vm,
                    requestPermissions = { perms, cb -> requestPermissions(permissionLauncher, pendingPermissionCallback, perms, cb) }
                )
            }
        }
    }
}
}

private fun requestPermissions(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingPermissionCallback: MutableState<((Boolean) -> Unit)?>,
    permissions: Array<String>,
    callback: (Boolean) -> Unit
) {
    // Only one callback is held at a time; a second launch before the first result arrives
    // replaces the earlier callback.
    pendingPermissionCallback.value = callback
    launcher.launch(permissions)
}

fun bluetoothPermissionsForScan(): Array<String> {
    // From API 31, scanning uses the runtime Bluetooth scan and connect permissions; below that,
    // the legacy Bluetooth permissions plus fine location are requested.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
        )
    } else {
        arrayOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }
}

fun bluetoothPermissionsForConnectOnly(): Array<String> {
    // From API 31 this is the same set as for scanning; below that, location is left out.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
        )
    } else {
        arrayOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
        )
    }
}

fun notificationPermissionIfNeeded(): Array<String> {
    // Below API 33 this returns an empty array.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        arrayOf(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        emptyArray()
    }
}
