package com.evlavex.deviceagent.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.evlavex.deviceagent.R
import com.evlavex.deviceagent.data.AgentConfigData
import com.evlavex.deviceagent.data.DeviceInfo
import com.evlavex.deviceagent.data.StateStore
import com.evlavex.deviceagent.print.PrintUtils
import com.evlavex.deviceagent.scan.NetworkScanner
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class AgentForegroundService : Service() {
    // Last text posted, so identical notification updates are skipped.
    @Volatile
    private var lastNotificationText: String = ""

    private val serviceStop = AtomicBoolean(false)

    /**
     * Resolution order: explicit hex keys, then a command name that is itself hex, then the print
     * profile's "commands" map, then built-in names. Returns null when nothing matches.
     */
    private fun resolveCommandBytes(payload: JSONObject, printProfile: JSONObject?): ByteArray? {
        val hexFirst = firstNonBlank(
            payload.optString("command_hex", ""),
            payload.optString("bytes_hex", ""),
            payload.optString("hex", ""),
        )
        // Malformed hex in an explicit key returns null and never falls through to command-name
        // lookup.
        if (hexFirst.isNotBlank()) {
            return try {
                PrintUtils.hexToBytes(hexFirst)
            } catch (_: Exception) {
                null
            }
        }

        val cmd = firstNonBlank(
            payload.optString("command", ""),
            payload.optString("name", ""),
            payload.optString("cmd", ""),
        ).trim()
        if (cmd.isBlank()) return null

        if (PrintUtils.isLikelyHexString(cmd)) {
            return try {
                PrintUtils.hexToBytes(cmd)
            } catch (_: Exception) {
                null
            }
        }

        // The profile lookup uses the name exactly as sent, so it is case-sensitive. The built-in
        // names below are matched in lowercase.
        val commands = printProfile?.optJSONObject("commands")
        val mapped = commands?.opt(cmd)
        // A mapped string counts only if it looks like hex. Other strings fall through to the
        // built-in names.
        if (mapped is String && mapped.isNotBlank() && PrintUtils.isLikelyHexString(mapped)) {
            return try {
                PrintUtils.hexToBytes(mapped)
            } catch (_: Exception) {
                null
            }
        }
        if (mapped is JSONObject) {
            val mappedHex = firstNonBlank(
                mapped.optString("hex", ""),
                mapped.optString("bytes_hex", ""),
            )
            if (mappedHex.isNotBlank() && PrintUtils.isLikelyHexString(mappedHex)) {
                return try {
                    PrintUtils.hexToBytes(mappedHex)
                } catch (_: Exception) {
                    null
                }
            }
        }

        // Locale.ROOT keeps lowercasing stable whatever the device language is.
        return when (cmd.lowercase(Locale.ROOT)) {
            "open_drawer", "drawer", "cash_drawer" -> PrintUtils.hexToBytes("1B700019FA")
            "cut", "cut_full", "full_cut" -> PrintUtils.hexToBytes("1D564100")
            "cut_partial", "partial_cut" -> PrintUtils.hexToBytes("1D564200")
            else -> null
        }
    }

    private fun firstNonBlank(vararg values: String): String {
        values.forEach { value ->
            if (value.isNotBlank()) return value
        }
        return ""
    }

    private fun deviceFromLocalId(localId: String): DeviceInfo {
        return when {
            localId.startsWith("ZKLAN:", ignoreCase = true) -> {
                val raw = localId.removePrefix("ZKLAN:").trim()
                val host = raw.substringBeforeLast(":", raw)
                val port = raw.substringAfterLast(":", "").toIntOrNull() ?: 4370
                NetworkScanner.buildBiometricDevice(host, port, localId)
            }
            localId.startsWith("IP:", ignoreCase = true) -> {
                val raw = localId.removePrefix("IP:").trim()
                val endpoint = if (raw.contains(":")) raw else "$raw:9100"
                val host = endpoint.substringBeforeLast(":", endpoint)
                val port = endpoint.substringAfterLast(":", "").toIntOrNull() ?: 9100
                if (NetworkScanner.isBiometricPort(port)) {
                    NetworkScanner.buildBiometricDevice(host, port, localId)
                } else {
                    NetworkScanner.buildTcpDevice(host, port, localId)
                }
            }
            // Only a bare dotted IPv4 with an optional port matches. Without a port, the default
            // comes from whichever branch is taken.
            localId.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}(:\\d{1,5})?")) -> {
                val endpoint = localId.trim()
                val host = endpoint.substringBeforeLast(":", endpoint)
                val port = endpoint.substringAfterLast(":", "").toIntOrNull()
                if (NetworkScanner.isBiometricPort(port)) {
                    NetworkScanner.buildBiometricDevice(host, port ?: 4370, localId)
                } else {
                    NetworkScanner.buildTcpDevice(host, port ?: 9100, localId)
                }
            }
            localId.startsWith("BT:", ignoreCase = true) -> {
                val mac = localId.removePrefix("BT:")
                DeviceInfo(
                    id = localId,
                    type = "printer",
                    name = "Bluetooth $mac",
                    connection = "bluetooth",
                    status = "paired",
                    metadata = mapOf("connect" to "bluetooth", "address" to mac)
                )
            }
            else -> DeviceInfo(id = localId, type = "unknown", name = localId, status = "unknown")
        }
    }

    /**
     * Never throws. Empty input gives an empty array, and undecodable input gives the untrimmed
     * text as UTF-8.
     */
    private fun b64DecodeMaybe(value: String): ByteArray {
        val v = value.trim()
        if (v.isEmpty()) return ByteArray(0)

        // Accept data: URLs or plain base64 (standard or urlsafe).
        var s = v
        val comma = s.indexOf("base64,", ignoreCase = true)
        if (s.startsWith("data:", ignoreCase = true) && comma >= 0) {
            s = s.substring(comma + "base64,".length)
        }
        s = s.replace("\\s+".toRegex(), "")
        // Restores stripped padding. A 6-character input gets 2 "=" to reach a length of 8.
        val pad = (4 - (s.length % 4)) % 4
        if (pad > 0) s += "=".repeat(pad)

        return try {
            // Standard alphabet first, then URL-safe, so '-' and '_' input still decodes.
            Base64.decode(s, Base64.DEFAULT)
        } catch (_: Exception) {
            try {
                Base64.decode(s, Base64.URL_SAFE)
            } catch (_: Exception) {
                // Last resort: treat as utf-8 text.
                value.toByteArray(Charsets.UTF_8)
            }
        }
    }

	/**
	 * Only real string values count. Numbers, booleans and nested values give "".
	 */
	private fun JSONObject.optText(key: String): String {
		val value = opt(key)
		return when (value) {
			is String -> value
			else -> ""
		}
	}

	private fun JSONObject.optStringOrNull(key: String): String? {
		if (!has(key) || isNull(key)) return null
		// Missing, JSON null and blank values all come back as null.
		return optString(key, "").trim().ifBlank { null }
	}

	private fun asJsonObject(value: Any?): JSONObject {
		return when (value) {
			is JSONObject -> value
			is String -> try { JSONObject(value) } catch (_: Exception) { JSONObject().put("_raw", value) }
			else -> JSONObject()
		}
	}

    private fun buildNotification(text: String): Notification {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        // With no launch intent, the notification has no tap action.
        val pendingIntent = launchIntent?.let {
            PendingIntent.getActivity(
                this,
                0,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)
            .build()
    }

    private fun updateNotification(text: String) {
        // Nothing is reposted after stop, so the notification removed by stopForeground does not
        // come back.
        if (text == lastNotificationText || serviceStop.get()) return
        // The text is recorded before posting, so a failed post is not retried with the same text.
        lastNotificationText = text
        try {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(NOTIFICATION_ID, buildNotification(text))
        } catch (_: Exception) {
            // Notification updates are cosmetic; failures are ignored.
        }
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // LOW importance shows the ongoing notification without sound.
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.service_channel_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = getString(R.string.service_channel_description)
            }
            manager.createNotificationChannel(channel)
        }
    }

    private fun stopForegroundCompat() {
        @Suppress("DEPRECATION")
        stopForeground(true)
    }

    /**
     * Joins the HTTP settings with "|", so a change to any one of them gives a different key.
     */
    private fun buildApiKey(cfg: AgentConfigData): String {
        return listOf(
            cfg.baseUrl.trim(),
            cfg.verifySsl.toString(),
            cfg.httpTimeoutSec.toString(),
            cfg.httpRetries.toString(),
            cfg.httpRetryBackoffSec.toString(),
        ).joinToString("|")
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "evlavex_agent"
        private const val NOTIFICATION_ID = 1001
        private const val ACTION_START = "com.evlavex.deviceagent.action.START"
        private const val ACTION_WAKE = "com.evlavex.deviceagent.action.WAKE"
        private const val ACTION_STOP = "com.evlavex.deviceagent.action.STOP"

        fun start(context: Context) {
            val appContext = context.applicationContext
            // The enabled flag is stored before the intent is sent.
            StateStore(appContext).setServiceEnabled(true)
            val intent = Intent(context, AgentForegroundService::class.java).apply {
                action = ACTION_START
            }
            // startForegroundService obliges the service to call startForeground soon after it
            // starts.
            ContextCompat.startForegroundService(context, intent)
        }

        fun restart(context: Context) {
            val appContext = context.applicationContext
            StateStore(appContext).setServiceEnabled(true)
            val intent = Intent(context, AgentForegroundService::class.java).apply {
                action = ACTION_WAKE
            }
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            StateStore(context.applicationContext).setServiceEnabled(false)
            val intent = Intent(context, AgentForegroundService::class.java).apply {
                action = ACTION_STOP
            }
            // A plain startService is used here, so stopping creates no foreground obligation.
            context.startService(intent)
        }
    }

    private data class PreparedPrintBytes(
        val bytes: ByteArray,
        val inputBytes: Int,
        val sourceKind: String,
        val rasterWidthDots: Int? = null,
        val rasterThreshold: Int? = null,
        val rasterBandRows: Int? = null,
        val pdfTileHeightDots: Int? = null,
    )
}
