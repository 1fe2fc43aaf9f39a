package com.evlavex.deviceagent.service

import android.app.Service
import com.evlavex.deviceagent.data.AgentConfigData
import com.evlavex.deviceagent.data.SelectionStore
import com.evlavex.deviceagent.data.StateStore
import com.evlavex.deviceagent.deviceevent.ProfileListenerManager
import com.evlavex.deviceagent.net.EvlavexApi
import com.evlavex.deviceagent.print.DevicePrinter
import com.evlavex.deviceagent.print.PrintUtils
import com.evlavex.deviceagent.profile.DeviceProfileManager
import com.evlavex.deviceagent.reliability.JobJournal
import com.evlavex.deviceagent.util.TimeUtils
import org.json.JSONArray
import org.json.JSONObject

class AgentForegroundService : Service() {
  companion object {
    // Job types tracked in the job journal.
    private val DEVICE_JOB_TYPES = hashSetOf(
      "print",
      "text",
      "employee_roster_sync",
      "biometric_pull",
      "capture_fingerprint_signature",
      "device_command",
      "command",
      "device_discovery"
    )

  }

  private lateinit var profileMgr: DeviceProfileManager

  private lateinit var jobJournal: JobJournal

  private lateinit var listenerMgr: ProfileListenerManager

  @Volatile
  private var currentExecutionId: String? = null
  @Volatile
  private var journalJobKey: String? = null

  private suspend fun handleJobs(api: EvlavexApi, cfg: AgentConfigData, jobs: JSONArray, selStore: SelectionStore, stateStore: StateStore) {
    // The selection is loaded once per batch, so changes made during the batch are not seen until
    // the next call.
    val enabledIds = selStore.loadEnabledIds()
    val manualById = selStore.loadManualDevices().associateBy { it.localId }
    // associateBy keeps the last device for a duplicated localId.
    val selectedById = selStore.loadSelectedDevicesSnapshot().associateBy { it.localId }

    for (k in 0 until jobs.length()) {
      val jobObj = jobs.optJSONObject(k) ?: continue
      // "job_id" is preferred over "id". Entries that are not objects or have neither id are
      // skipped without sending any result.
      val jobId = jobObj.opt("job_id")?.toString() ?: jobObj.opt("id")?.toString() ?: continue

      // execution_id del job, para correlacionar el resultado.
      currentExecutionId = (jobObj.opt("execution_id") as? String)?.trim() ?: ""
      // Accept both job_type and type, and the action in the payload or at top-level.
      var jobType = jobObj.optString("job_type", jobObj.optString("type", "")).trim().ifBlank { "print" }.lowercase()
      val payload = asJsonObject(jobObj.opt("payload"))
      // An action in the payload wins over a top-level one.
      val action = firstNonBlank(payload.optString("action", ""), jobObj.optString("action", "")).trim().lowercase()
      // Order matters here. A profile sync becomes a roster sync only when its action asks for it.
      // The action checks below apply to any job type, so for example a "print" job with action
      // "device_discovery" is handled as discovery.
      val normalizedJobType = when {
        (jobType == "profile_sync" || jobType == "profiles_sync") && action == "employee_roster_sync" -> "employee_roster_sync"
        jobType == "device_discovery" || jobType == "discovery" || action == "device_discovery" -> "device_discovery"
        jobType == "biometric_pull" || jobType == "attendance_pull" || action == "biometric_pull" -> "biometric_pull"
        jobType == "capture_fingerprint_signature" ||
          jobType == "fingerprint_capture" ||
          jobType == "finger_capture" ||
          action == "capture_fingerprint_signature" ||
          action == "capture_fingerprint_test" -> "capture_fingerprint_signature"
        else -> jobType
      }
      jobType = normalizedJobType

      // Profiles can be in the job payload. Update from job envelope and payload.
      try {
        // Both the envelope and the payload are tried, and listeners are reconciled once if either
        // changed. A bad profile never blocks the job itself.
        val changedA = profileMgr.maybeUpdateFromPayload(jobObj, "job:$jobId")
        val changedB = profileMgr.maybeUpdateFromPayload(payload, "job_payload:$jobId")
        if (changedA || changedB) {
          listenerMgr.reconcile(cfg)
        }
      } catch (_: Exception) {}

      // Journal de envío al dispositivo: si el proceso muere con el job en
      // estado STARTED, al reintentarlo se reporta como interrumpido.
      journalJobKey = null
      // Only device-facing job types go through the journal, keyed as "agentId:jobId", so a job is
      // never sent to hardware twice. Profile and status jobs are not journaled and simply rerun.
      if (jobType in DEVICE_JOB_TYPES) {
        val key = cfg.agentId + ":" + jobId
        val entry = jobJournal.lookup(key)
        when {
          // A job that already finished OK is only re-acknowledged, never dispatched again. A
          // blank stored message falls back to "Printed", whatever the job type.
          entry.state == JobJournal.State.FINISHED && entry.ok -> {
            // Ya se ejecutó con éxito: se reenvía el resultado y NO se
            // re-ejecuta en el dispositivo.
            val msg = entry.message.takeIf { it.isNotBlank() } ?: "Printed"
            sendJobResultReliable(api, cfg, jobId, true, msg)
            stateStore.setLastJobOk(TimeUtils.utcNowIso())
            continue
          }
          // A STARTED entry means the process died mid-dispatch, so the real outcome is unknown.
          // It is reported as a failure rather than OK, and no new start mark is written.
          entry.state == JobJournal.State.STARTED -> {
            // El agente cayó durante el envío: el resultado real se perdió, así
            // que NO se reporta OK, se avisa. No marca START de nuevo.
            journalJobKey = key
            sendJobResultReliable(
              api, cfg, jobId, false,
              "Trabajo interrumpido: el agente se cerró mientras lo enviaba al dispositivo. Revise la impresora y repita la impresión si no salió."
            )
            journalJobKey = null
            stateStore.setLastJobError(TimeUtils.utcNowIso())
            continue
          }
          else -> {
            // Sin ejecución previa: se marca STARTED antes de despachar.
            jobJournal.markStarted(key)
            // The key stays set through the dispatch below and is reset at the top of the next
            // iteration.
            journalJobKey = key
          }
        }
      }

      // This is a per-job guard. Anything the branches do not catch is reported as a failure, and
      // the loop moves on to the next job.
      try {
      when (jobType) {

        "device_command", "command" -> {
          val candidates = candidateDeviceIds(jobObj, payload)
          val device = resolveTargetDevice(candidates, enabledIds, selectedById, manualById)
          if (device == null) {
            sendJobResultReliable(api, cfg, jobId, false, "No se pudo resolver la impresora/dispositivo del job")
            stateStore.setLastJobError(TimeUtils.utcNowIso())
            continue
          }
          // The profile is looked up by the job's candidate ids plus the resolved device id,
          // without duplicates.
          val payloadProfile = profileMgr.getProfileForIdentifiers((candidates + device.localId).distinct())
          val payloadSection = profileMgr.getPrintProfileSection(payloadProfile)
          val cmdBytes = resolveCommandBytes(payload, payloadSection)
          if (cmdBytes == null || cmdBytes.isEmpty()) {
            sendJobResultReliable(api, cfg, jobId, false, "Comando inválido (command_hex/command)")
            stateStore.setLastJobError(TimeUtils.utcNowIso())
            continue
          }
          try {
            DevicePrinter.print(device, cmdBytes)
            sendJobResultReliable(api, cfg, jobId, true, "Command sent")
            stateStore.setLastError("")
            stateStore.setLastJobOk(TimeUtils.utcNowIso())
          } catch (e: Exception) {
            sendJobResultReliable(api, cfg, jobId, false, "Command error: ${e.message}")
            stateStore.setLastError("Command error: ${e.message}")
            stateStore.setLastJobError(TimeUtils.utcNowIso())
          }
        }

        "device_discovery" -> {
          val discoveryResult = handleDeviceDiscoveryJob(selStore, payload)
          // Discovery counts as OK when the result says so or when at least one device was found.
          val ok = discoveryResult.optBoolean("ok", false) || (discoveryResult.optJSONArray("devices")?.length() ?: 0) > 0
          val message = discoveryResult.optString("message", "Device discovery completed")
          sendJobResultReliable(api, cfg, jobId, ok, message, discoveryResult)
          if (ok) {
            stateStore.setLastJobOk(TimeUtils.utcNowIso())
          } else {
            stateStore.setLastJobError(TimeUtils.utcNowIso())
          }
        }

        "employee_roster_sync",
        "capture_fingerprint_signature",
        "biometric_pull" -> {
          // These jobs are always answered as unsupported and are never sent to a device.
          sendUnsupportedBiometricJob(
            api = api,
            cfg = cfg,
            jobId = jobId,
            stateStore = stateStore,
            jobLabel = jobType,
            detail = when (jobType) {
              "employee_roster_sync" -> "Este build Android no integra aún el SDK/protocolo biométrico ZK para sincronización de usuarios."
              "capture_fingerprint_signature" -> "Este build Android no integra aún captura biométrica/firma por protocolo ZK."
              else -> "Este build Android detecta y reporta biométricos LAN, pero no integra todavía el pull de asistencias por protocolo ZK."
            }
          )
        }

        // Health/status job: report the agent status.
        "status", "agent_status" -> {
          sendJobResultReliable(
            api,
            cfg,
            jobId,
            true,
            "OK",
            buildAgentStatus(cfg, selStore, stateStore)
          )
          stateStore.setLastJobOk(TimeUtils.utcNowIso())
        }

        // Profile update job: apply it and ACK.
        "profiles",
        "profile_update",
        "device_profiles",
        "profiles_update" -> {
          val changed = profileMgr.maybeUpdateFromPayload(payload, "job_profile_update:$jobId")
          if (changed) {
            listenerMgr.reconcile(cfg)
          }
          sendJobResultReliable(
            api,
            cfg,
            jobId,
            true,
            "Profiles updated"
          )
          stateStore.setLastJobOk(TimeUtils.utcNowIso())
        }

        // Profile sync job: like a profile update, but reports a no-op when nothing changed.
        "profile_sync", "profiles_sync" -> {
          val changed = profileMgr.maybeUpdateFromPayload(payload, "job_profile_sync:$jobId")
          if (changed) {
            listenerMgr.reconcile(cfg)
          }
          sendJobResultReliable(
            api,
            cfg,
            jobId,
            true,
            if (changed) "Profiles updated" else "No-op (profile_sync without supported action)"
          )
          stateStore.setLastJobOk(TimeUtils.utcNowIso())
        }

        "print", "text" -> {
          val candidates = candidateDeviceIds(jobObj, payload)
          val device = resolveTargetDevice(candidates, enabledIds, selectedById, manualById)
          if (device == null) {
            sendJobResultReliable(api, cfg, jobId, false, "No se pudo resolver la impresora/dispositivo del job")
            stateStore.setLastJobError(TimeUtils.utcNowIso())
            continue
          }
          val payloadProfile = profileMgr.getProfileForIdentifiers((candidates + device.localId).distinct())
          val payloadSection = profileMgr.getPrintProfileSection(payloadProfile)
          // Encoding precedence: the profile's "encoding", then "print_encoding", then the agent
          // config.
          val encoding = firstNonBlank(
            payloadSection?.optString("encoding", "")?.trim() ?: "",
            payloadSection?.optString("print_encoding", "")?.trim() ?: ""
          ).ifBlank { cfg.printEncoding }
          // Render mode defaults to "auto". The width is the first key with a positive value, and
          // is null when none has one.
          val renderMode = (payloadSection?.optString("render_mode", "")?.trim() ?: "").ifBlank { "auto" }
          // First positive width among the supported profile keys.
          val widthChars = listOf("receipt_width_chars", "paper_width_chars", "width_chars", "columns", "cols")
            .firstNotNullOfOrNull { key -> (payloadSection?.optInt(key, 0) ?: 0).takeIf { it > 0 } }
          // Timing starts before preparation, so elapsed_ms covers rendering as well as the device
          // write.
          val printStartedAt = System.currentTimeMillis()
          var printMinilogJson: JSONObject? = null
          try {
            val prepared = preparePrintBytesForDevice(device, jobObj, payload, payloadSection, encoding, renderMode, widthChars)
            val basePrintBytes = prepared.bytes

            val finalBytes = PrintUtils.applyPrintProfileBytes(basePrintBytes, payloadSection)
            val writeOpts = resolvePrintWriteOptions(payloadSection)
            // The minilog is built before the write so a print failure still reports it. It stays
            // null if preparation throws. baseBytes is the size after the profile bytes have been
            // applied.
            printMinilogJson = buildPrintMinilog(
              device = device,
              prepared = prepared,
              baseBytes = finalBytes.size,
              writeOpts = writeOpts
            )
            DevicePrinter.print(device, finalBytes, options = writeOpts)
            printMinilogJson.put("elapsed_ms", System.currentTimeMillis() - printStartedAt)
            sendJobResultReliable(api, cfg, jobId, true, "Printed", minilog = printMinilogJson)
            stateStore.setLastError("")
            stateStore.setLastJobOk(TimeUtils.utcNowIso())
          } catch (e: Exception) {
            printMinilogJson?.put("elapsed_ms", System.currentTimeMillis() - printStartedAt)
            printMinilogJson?.put("error", e.message ?: e.toString())
            sendJobResultReliable(api, cfg, jobId, false, "Print error: ${e.message}", minilog = printMinilogJson)
            stateStore.setLastError("Print error: ${e.message}")
            stateStore.setLastJobError(TimeUtils.utcNowIso())
          }
        }

        else -> {
          // Unknown types are acknowledged as OK no-ops rather than failures.
          sendJobResultReliable(api, cfg, jobId, true, "No-op (unsupported job type: $jobType)")
          stateStore.setLastJobOk(TimeUtils.utcNowIso())
        }
      }
      } catch (e: Exception) {
        // Blindaje por job: se reporta la falla y el agente sigue con el resto
        // de los jobs del batch.
        sendJobResultReliable(api, cfg, jobId, false, "Job error: ${e.message}")
        stateStore.setLastError("Job error: ${e.message}")
        stateStore.setLastJobError(TimeUtils.utcNowIso())
      }
    }
  }

}
