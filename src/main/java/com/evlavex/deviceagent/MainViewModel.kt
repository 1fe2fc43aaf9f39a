/*
 * The view model behind the agent's setup screen. It holds form fields and status as Compose
 * state, checks or registers the agent against the server, scans the network and Bluetooth for
 * devices, keeps the device selection persisted, and uploads that selection. Server calls read the
 * stored config from ConfigStore, not the form fields; only registerAgent writes the form's URL,
 * name and verifySsl back to the store. The selection is the set selectedIds, resolved against the
 * discovered, manual and saved device lists, and every change to it goes through persistSelection.
 * Work runs in viewModelScope with only network calls on Dispatchers.IO, and the status fields
 * change only when refreshStatus copies them from StateStore.
 */
package com.evlavex.deviceagent

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evlavex.deviceagent.compat.isUnauthorizedError
import com.evlavex.deviceagent.data.AgentConfigData
import com.evlavex.deviceagent.data.ConfigStore
import com.evlavex.deviceagent.data.DeviceInfo
import com.evlavex.deviceagent.data.SelectionStore
import com.evlavex.deviceagent.data.StateStore
import com.evlavex.deviceagent.net.OdooJsonRpcClient
import com.evlavex.deviceagent.net.EvlavexApi
import com.evlavex.deviceagent.scan.BluetoothScanner
import com.evlavex.deviceagent.scan.NetworkScanner
import com.evlavex.deviceagent.service.AgentForegroundService
import com.evlavex.deviceagent.util.TimeUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(app: Application) : AndroidViewModel(app) {
    val ctx: Context = app.applicationContext
    private val configStore = ConfigStore(ctx)
    private val selectionStore = SelectionStore(ctx)
    private val stateStore = StateStore(ctx)
    val bluetoothScanner = BluetoothScanner(ctx)

    /**
     * Editable form fields bound to the UI. None of them is saved by editing; registerAgent reads
     * all of them, while testConnection reads only baseUrl.
     */
    var baseUrl by mutableStateOf("")
    var login by mutableStateOf("")
    var password by mutableStateOf("")
    /**
     * The model-based default shows only until init runs loadExisting, which replaces it with the
     * stored agent name.
     */
    var agentName by mutableStateOf("Agente ${Build.MODEL}")
    var verifySsl by mutableStateOf(true)
    /**
     * Filled only after the server accepts a heartbeat with the stored agent, or after a new
     * registration succeeds. A stored agent alone never fills them.
     */
    var agentIdDisplay by mutableStateOf("")
        private set
    var tokenDisplay by mutableStateOf("")
        private set
    var agentValidated by mutableStateOf(false)
        private set
    /**
     * Tracks whether the stored config has credentials, whether or not the server accepted them.
     */
    var hasCredentialsStored by mutableStateOf(false)
        private set
    var connectionMessage by mutableStateOf("")
        private set
    var busyConnection by mutableStateOf(false)
        private set

    var scanning by mutableStateOf(false)
        private set
    var uploading by mutableStateOf(false)
        private set
    var discoveredDevices by mutableStateOf<List<DeviceInfo>>(emptyList())
        private set
    var manualDevices by mutableStateOf<List<DeviceInfo>>(emptyList())
        private set
    /**
     * Last persisted snapshot of the selected devices with full details. It is the fallback when a
     * selected id is neither in this session's scan nor among the manual devices, such as after an
     * app restart.
     */
    private var savedSelectedDevices by mutableStateOf<List<DeviceInfo>>(emptyList())
    /**
     * The source of truth for the selection. It may hold ids with no DeviceInfo anywhere;
     * deviceFromLocalId rebuilds those.
     */
    var selectedIds by mutableStateOf<Set<String>>(emptySet())
        private set

    /**
     * These mirror StateStore and do not update on their own; they change only when refreshStatus
     * runs.
     */
    var serviceRunning by mutableStateOf(false)
        private set
    var connected by mutableStateOf(false)
        private set
    var lastHeartbeatOk by mutableStateOf("")
        private set
    var lastDevicesPushOk by mutableStateOf("")
        private set
    var lastJobsPull by mutableStateOf("")
        private set
    var lastJobOk by mutableStateOf("")
        private set
    var lastJobError by mutableStateOf("")
        private set
    var lastError by mutableStateOf("")
        private set
    /**
     * Has a public setter. Inside this class it is cleared to null only when a scan or an upload
     * starts.
     */
    var toastMessage by mutableStateOf<String?>(null)

    /**
     * loadExisting runs first, so the form and selection are restored before the status fields are
     * read.
     */
    init {
        loadExisting()
        refreshStatus()
    }

    /**
     * Restores the form and the selection from the stores; login and password are not restored.
     * With both a URL and credentials it starts a background check, so it returns before the
     * server answers.
     */
    fun loadExisting() {
        val cfg = configStore.load()
        baseUrl = cfg.baseUrl
        agentName = cfg.agentName
        verifySsl = cfg.verifySsl

        // Nunca mostrar el agent:token almacenado como "validado" solo por estar
        // guardado: primero hay que confirmarlo contra el servidor (al abrir la app
        // o al pulsar "Probar conexión").
        agentValidated = false
        agentIdDisplay = ""
        tokenDisplay = ""
        hasCredentialsStored = cfg.hasCredentials()

        selectedIds = selectionStore.loadEnabledIds().toSet()
        manualDevices = selectionStore.loadManualDevices()
        savedSelectedDevices = selectionStore.loadSelectedDevicesSnapshot()

        // A blank stored URL falls to the last branch even if credentials exist, and no check is
        // started then.
        when {
            cfg.baseUrl.isNotBlank() && cfg.hasCredentials() -> {
                connectionMessage = "Config cargada. Validando agente..."
                validateAgentInBackground(cfg)
            }
            cfg.baseUrl.isNotBlank() ->
                connectionMessage = "Config cargada. Registra el agente para obtener Agent ID/Token."
            else ->
                connectionMessage = "Sin config. Completa URL/usuario/contraseña y registra el agente."
        }
    }

    /** Valida agent:token guardado contra el servidor sin bloquear la UI. */
    private fun validateAgentInBackground(cfg: AgentConfigData) {
        // Only the heartbeat runs on IO; the state assignments after it run back on the launch's
        // dispatcher. It uses the cfg loaded by loadExisting, so a later save is not seen here.
        viewModelScope.launch {
            try {
                val api = buildApi(cfg)
                withContext(Dispatchers.IO) { validateAgentHeartbeat(api, cfg) }
                agentValidated = true
                hasCredentialsStored = cfg.hasCredentials()
                agentIdDisplay = cfg.agentId.toString()
                tokenDisplay = cfg.token
                connectionMessage = "Agente validado (ID ${cfg.agentId})."
            } catch (ex: Exception) {
                val msg = ex.message ?: ex.toString()
                // A rejection keeps the stored credentials and asks for a new registration. Any
                // other failure, such as a network error, only clears the display and keeps the
                // error text.
                if (isUnauthorizedError(ex)) {
                    markStoredAgentUnauthorized(cfg)
                } else {
                    agentValidated = false
                    agentIdDisplay = ""
                    tokenDisplay = ""
                    hasCredentialsStored = cfg.hasCredentials()
                    connectionMessage = "Config cargada, pero el agente NO pudo validarse: $msg"
                }
            }
        }
    }

    /**
     * Saves nothing. If the stored URL differs from the form URL after normalization, or no
     * credentials are stored, it only pings the form URL. Otherwise it sends a heartbeat with the
     * stored agent to the form URL.
     */
    fun testConnection() {
        val url = normalizeBaseUrl(baseUrl)
        if (url.isBlank()) {
            toastMessage = "Falta URL"
            return
        }
        busyConnection = true
        connectionMessage = "Probando conexión..."
        viewModelScope.launch {
            try {
                val cfg = configStore.load()
                if (normalizeBaseUrl(cfg.baseUrl) != url || !cfg.hasCredentials()) {
                    // The client gets only the URL; the timeout, retry and SSL settings are left
                    // to the constructor's defaults.
                    withContext(Dispatchers.IO) { OdooJsonRpcClient(baseUrl = url).ping() }
                    // If credentials exist but the URL changed, the message asks for a new
                    // registration, since the stored agent belongs to the other URL.
                    connectionMessage = if (hasCredentialsStored) {
                        "Conexión HTTP OK. Registra nuevamente el agente para renovar credenciales."
                    } else {
                        "Conexión OK (HTTP)."
                    }
                    return@launch
                }

                // A rejection is handled here. Any other error is rethrown to the outer catch,
                // which shows "Error:", and the finally clears busyConnection on every path.
                try {
                    val api = buildApi(cfg.copy(baseUrl = url))
                    withContext(Dispatchers.IO) { testConnectionHeartbeat(api, cfg, url) }
                    agentValidated = true
                    hasCredentialsStored = true
                    agentIdDisplay = cfg.agentId.toString()
                    tokenDisplay = cfg.token
                    connectionMessage = "Conexión OK (heartbeat válido con el agente guardado)."
                } catch (ex: Exception) {
                    if (isUnauthorizedError(ex)) {
                        markStoredAgentUnauthorized(cfg)
                    } else {
                        throw ex
                    }
                }
            } catch (ex: Exception) {
                connectionMessage = "Error: ${ex.message ?: ex}"
            } finally {
                busyConnection = false
            }
        }
    }

    /**
     * Input checks give a toast and return before any state changes. After that it first tries the
     * stored agent when the URL matches; only if that fails does it register with the login.
     */
    fun registerAgent() {
        val url = normalizeBaseUrl(baseUrl)
        val user = login.trim()
        // The password is not trimmed, unlike the login.
        val pass = password
        // A blank name falls back to the model-based default.
        val name = agentName.trim().ifBlank { "Agente ${Build.MODEL}" }

        if (url.isBlank()) {
            toastMessage = "Falta URL"; return
        }
        if (user.isBlank() || pass.isBlank()) {
            toastMessage = "Faltan credenciales"; return
        }

        agentValidated = false
        agentIdDisplay = ""
        tokenDisplay = ""
        busyConnection = true
        connectionMessage = "Validando/registrando agente..."

        viewModelScope.launch {
            try {
                val existing = configStore.load()
                // If this reuse path succeeds, the config is not saved, so a changed name or
                // verifySsl in the form stays unsaved.
                if (normalizeBaseUrl(existing.baseUrl) == url && existing.hasCredentials()) {
                    try {
                        val apiExisting = buildApi(existing.copy(baseUrl = url))
                        withContext(Dispatchers.IO) { registerAgentHeartbeat(apiExisting, existing, url) }
                        agentValidated = true
                        hasCredentialsStored = true
                        agentIdDisplay = existing.agentId.toString()
                        tokenDisplay = existing.token
                        connectionMessage = "Agente ya existente y válido (ID ${existing.agentId}). No se creó uno nuevo."
                        toastMessage = "Agente existente: puedes ir a Dispositivos."
                        return@launch
                    } catch (_: Exception) {
                        // Si las credenciales guardadas fallan, se intenta registrar/renovar el agente.
                    }
                }

                // Keeps every other stored field, such as the HTTP settings and machineName, and
                // overrides only the URL, name and verifySsl. The old agentId and token stay in
                // the config until the save below replaces them.
                val cfgNew = existing.copy(baseUrl = url, agentName = name, verifySsl = verifySsl)
                val api = buildApi(cfgNew)
                val machineName = existing.machineName
                val (agentId, token) = withContext(Dispatchers.IO) {
                    registerAgentWithLogin(api, user, pass, name, machineName, existing)
                }
                // The config is saved only after a successful registration, so a failure leaves
                // the stored config unchanged.
                configStore.save(cfgNew.copy(agentId = agentId, token = token))

                // Clearing authProblem lets refreshStatus show lastError again. The status fields
                // here are not refreshed until refreshStatus runs next.
                stateStore.authProblem = ""
                // Reiniciar el servicio para que el agente arranque ya con las
                // credenciales nuevas (sin tener que desactivar/reactivar).
                if (stateStore.isServiceEnabled) {
                    try {
                        AgentForegroundService.restart(ctx)
                    } catch (_: Exception) {
                    }
                }

                agentValidated = true
                hasCredentialsStored = true
                agentIdDisplay = agentId.toString()
                tokenDisplay = token
                connectionMessage = "Agente registrado y configuración guardada."
                toastMessage = "Agente registrado. Ya puedes ir a Dispositivos."
            } catch (ex: Exception) {
                connectionMessage = "Error: ${ex.message ?: ex}"
                toastMessage = "No se pudo registrar el agente: ${ex.message ?: ex}"
            } finally {
                // This finally also runs after the reuse path's return@launch, so the password is
                // cleared on every outcome.
                password = ""
                busyConnection = false
            }
        }
    }

    /**
     * Replaces discoveredDevices with the new results and does not touch the selection. If either
     * scan throws, coroutineScope cancels the other, and the old list stays in place.
     */
    fun scanDevices() {
        scanning = true
        toastMessage = null
        viewModelScope.launch {
            try {
                // The network scan is started first, so it runs in parallel with the Bluetooth
                // scan.
                // coroutineScope hands a failed scan to the catch below instead of the launch.
                val (netFound, btFound) = coroutineScope {
                    val netDeferred = async(Dispatchers.IO) { discoverNetworkDevices(this@MainViewModel) }
                    val btFound = withContext(Dispatchers.IO) { scanBluetoothDevices(this@MainViewModel) }
                    netDeferred.await() to btFound
                }
                // distinctBy keeps the first entry for each id, and network results come first, so
                // they win over Bluetooth ones with the same localId.
                discoveredDevices = (netFound + btFound).distinctBy { it.localId }
                    .sortedWith(ScanThenByNameComparator(ScanDeviceTypeComparator()))
                toastMessage = "Escaneo completado: ${discoveredDevices.size} dispositivo(s)"
            } catch (ex: Exception) {
                toastMessage = "Error al escanear: ${ex.message ?: ex}"
            } finally {
                scanning = false
            }
        }
    }

    fun addManualIpDevice(ipPort: String, displayName: String) {
        val raw = ipPort.trim()
        if (raw.isBlank()) return
        val noScheme = raw
            .removePrefix("ZKLAN:").removePrefix("zklan:")
            .removePrefix("IP:").removePrefix("ip:")
            .removePrefix("TCP:").removePrefix("tcp:")
            .trim()
        val hostPort = if (":" !in noScheme) "$noScheme:9100" else noScheme
        val parsed = NetworkScanner.parseHostPort(ipPort = hostPort)
        val host = parsed?.first.orEmpty()
        val port = parsed?.second
        if (host.isBlank()) return

        // The device kind depends only on isBiometricPort. The 4370 and 9100 fallbacks apply only
        // when parsing gave no port.
        val device = if (NetworkScanner.isBiometricPort(port)) {
            NetworkScanner.buildBiometricDevice(host, port ?: 4370, displayName = displayName.trim())
        } else {
            NetworkScanner.buildTcpDevice(host, port ?: 9100, displayName = displayName.trim())
        }

        // An entry with the same localId is replaced and appended, so re-adding one updates its
        // name and moves it to the end.
        manualDevices = (manualDevices.filterNot { it.localId == device.localId } + device)
        selectedIds = selectedIds + device.localId
        persistSelection()
    }

    fun selectDevice(localId: String) {
        selectedIds = selectedIds + localId
        persistSelection()
    }

    /**
     * Also deletes the manual entry, so a manual device removed from the selection is gone for
     * good. A discovered device stays in discoveredDevices.
     */
    fun unselectDevice(localId: String) {
        selectedIds = selectedIds - localId
        manualDevices = manualDevices.filterNot { it.localId == localId }
        persistSelection()
    }

    fun addAllDetected() {
        selectedIds = selectedIds + discoveredDevices.map { it.localId }.toSet()
        persistSelection()
    }

    /**
     * discoveredDevices is kept, so the scan results stay available to select again.
     */
    fun clearAll() {
        selectedIds = emptySet()
        manualDevices = emptyList()
        persistSelection()
    }

    /**
     * Aliases that delegate to the methods above with the same behavior.
     */
    fun addAllDetectedToSelection() = addAllDetected()
    fun clearSelection() = clearAll()
    fun addToSelection(localId: String) = selectDevice(localId)
    fun removeFromSelection(localId: String) = unselectDevice(localId)
    fun addManualIp(ipPort: String, displayName: String) = addManualIpDevice(ipPort, displayName)

    /**
     * Recomputed on each call and not persisted.
     */
    fun selectedDevicesSnapshot(): List<DeviceInfo> {
        return buildSelectedDevicesForUpload().sortedWith(SnapshotThenByNameComparator(SnapshotDeviceTypeComparator()))
    }

    /**
     * Guarda la selección en local y la sube al servidor.
     * Requiere haber registrado el agente antes.
     */
    fun uploadSelectedDevices() {
        // Checks the stored config, not the form. The snapshot is saved before the push, so the
        // local selection is kept even when the upload fails.
        uploading = true
        toastMessage = null
        viewModelScope.launch {
            try {
                val cfg = configStore.load()
                val url = normalizeBaseUrl(cfg.baseUrl)
                if (url.isBlank() || !cfg.hasCredentials()) {
                    throw IllegalStateException("Primero registra el agente (Agent ID/Token).")
                }

                persistSelection()
                val devices = buildSelectedDevicesForUpload()
                if (devices.isEmpty()) {
                    throw IllegalStateException("No hay dispositivos seleccionados para subir.")
                }

                selectionStore.saveSelectedDevicesSnapshot(devices)
                savedSelectedDevices = devices

                val api = buildApi(cfg.copy(baseUrl = url))
                withContext(Dispatchers.IO) {
                    pushSelectedDevices(api, cfg, devices)
                }

                // Records success in StateStore and then calls refreshStatus, because the status
                // fields do not update on their own.
                stateStore.lastDevicesPushOk = TimeUtils.utcNowIso()
                stateStore.lastError = ""
                toastMessage = "Se guardaron y subieron ${devices.size} dispositivo(s)."
                refreshStatus()
            } catch (ex: Exception) {
                val msg = "No se pudo subir dispositivos: ${ex.message ?: ex}"
                toastMessage = msg
                // The failure is stored as lastError. refreshStatus still shows authProblem
                // instead whenever that is set.
                stateStore.lastError = msg
                refreshStatus()
            } finally {
                uploading = false
            }
        }
    }

    /**
     * Refuses while the service runs, judged by serviceRunning from the last refreshStatus. It
     * clears only agentId and token; the URL, name and settings are kept.
     */
    fun clearStoredAgentCredentials() {
        if (serviceRunning) {
            toastMessage = "Detén el servicio antes de borrar credenciales."
            return
        }
        viewModelScope.launch {
            val cfg = configStore.load().copy(agentId = 0, token = "")
            configStore.save(cfg)

            agentValidated = false
            hasCredentialsStored = false
            agentIdDisplay = ""
            tokenDisplay = ""
            connectionMessage = "Credenciales borradas."
            toastMessage = "Credenciales borradas."
        }
    }

    /**
     * serviceRunning is resolved first because isHealthy takes it as input. A non-blank
     * authProblem hides lastError: authProblem "X" with lastError "Y" shows "X".
     */
    fun refreshStatus() {
        serviceRunning = stateStore.resolveServiceRunning()
        connected = stateStore.isHealthy(serviceRunning)
        lastHeartbeatOk = stateStore.lastHeartbeatOk
        lastDevicesPushOk = stateStore.lastDevicesPushOk
        lastJobsPull = stateStore.lastJobsPull
        lastJobOk = stateStore.lastJobOk
        lastJobError = stateStore.lastJobError
        val authProblem = stateStore.authProblem
        lastError = if (authProblem.isNotBlank()) authProblem else stateStore.lastError
    }

    fun isServiceAutoStartEnabled(): Boolean = stateStore.isServiceEnabled

    /**
     * Writes the ids, the manual devices and the resolved snapshot, then updates
     * savedSelectedDevices so later lookups fall back to this latest snapshot.
     */
    private fun persistSelection() {
        selectionStore.saveEnabledIds(selectedIds)
        selectionStore.saveManualDevices(manualDevices)
        val snapshot = buildSelectedDevicesForUpload()
        selectionStore.saveSelectedDevicesSnapshot(snapshot)
        savedSelectedDevices = snapshot
    }

    /**
     * For each selected id it tries the current scan first, then the manual devices, then the
     * saved snapshot, and last deviceFromLocalId, then normalizes the result. Duplicates are
     * dropped by the normalized localId, and an empty selection gives an empty list.
     */
    private fun buildSelectedDevicesForUpload(): List<DeviceInfo> {
        val byManual = manualDevices.associateBy { it.localId }
        val byDiscovered = discoveredDevices.associateBy { it.localId }
        val bySaved = savedSelectedDevices.associateBy { it.localId }

        return selectedIds
            .map { id ->
                val raw = byDiscovered[id]
                    ?: byManual[id]
                    ?: bySaved[id]
                    ?: deviceFromLocalId(id)
                NetworkScanner.normalizeDevice(raw)
            }
            .distinctBy { it.localId }
    }

    /**
     * Rebuilds a device from the id alone, keeping the id as localId so it still matches
     * selectedIds.
     */
    private fun deviceFromLocalId(localId: String): DeviceInfo {
        return when {
            localId.startsWith("ZKLAN:", ignoreCase = true) -> {
                val hp = localId.removePrefix("ZKLAN:").trim()
                val ip = hp.substringBeforeLast(":", hp)
                val port = hp.substringAfterLast(":", "").toIntOrNull() ?: 4370
                NetworkScanner.buildBiometricDevice(host = ip, port = port, localIdOverride = localId)
            }
            localId.startsWith("IP:", ignoreCase = true) -> {
                val hp0 = localId.removePrefix("IP:").trim()
                val hp = if (":" !in hp0) "$hp0:9100" else hp0
                val ip = hp.substringBeforeLast(":", hp)
                val port = hp.substringAfterLast(":", "").toIntOrNull() ?: 9100
                if (NetworkScanner.isBiometricPort(port)) {
                    NetworkScanner.buildBiometricDevice(host = ip, port = port, localIdOverride = localId)
                } else NetworkScanner.buildTcpDevice(host = ip, port = port, localIdOverride = localId)
            }
            Regex("""\d{1,3}(\.\d{1,3}){3}(:\d{1,5})?""").matches(localId) -> {
                val hp = localId.trim()
                val ip = hp.substringBeforeLast(":", hp)
                val port = hp.substringAfterLast(":", "").toIntOrNull()
                if (NetworkScanner.isBiometricPort(port)) {
                    NetworkScanner.buildBiometricDevice(host = ip, port = port ?: 4370, localIdOverride = localId)
                } else NetworkScanner.buildTcpDevice(host = ip, port = port ?: 9100, localIdOverride = localId)
            }
            // Assumes a paired Bluetooth printer, with the address taken from the rest of the id.
            localId.startsWith("BT:", ignoreCase = true) -> {
                val address = localId.removePrefix("BT:")
                DeviceInfo(
                    localId = localId,
                    type = "printer",
                    name = "Bluetooth $address",
                    iface = "bluetooth",
                    status = "paired",
                    capabilities = mapOf("connect" to "bluetooth", "address" to address)
                )
            }
            else -> DeviceInfo(
                localId = localId,
                type = "unknown",
                name = localId,
            )
        }
    }

    /**
     * All HTTP settings come from the config. Callers pass a copy whose baseUrl is already
     * normalized.
     */
    private fun buildApi(cfg: AgentConfigData): EvlavexApi {
        val client = OdooJsonRpcClient(
            baseUrl = cfg.baseUrl,
            verifySsl = cfg.verifySsl,
            timeoutSec = cfg.httpTimeoutSec,
            retries = cfg.httpRetries,
            retryBackoffSec = cfg.httpRetryBackoffSec,
        )
        return EvlavexApi(client)
    }

    private fun normalizeBaseUrl(url: String): String = AgentConfigData.normalizeBaseUrl(url)

    /**
     * Clears only what is shown; the rejected credentials stay stored, and hasCredentialsStored
     * still reflects them.
     */
    private fun markStoredAgentUnauthorized(cfg: AgentConfigData) {
        agentValidated = false
        hasCredentialsStored = cfg.hasCredentials()
        agentIdDisplay = ""
        tokenDisplay = ""
        connectionMessage = "El servidor no reconoce el agente guardado (ID ${cfg.agentId}). " +
            "Regístrelo otra vez con su usuario: se reutiliza el mismo agente de este equipo."
    }
}
