/*
 * Describes one device and turns it into the JSON object sent for it. For the tcp and lan
 * interfaces, toJson asks inferIpAndPort for a host and port. inferIpAndPort tries localId first,
 * then ipPort, parsing each with parsePair. The result is written as top-level fields and copied
 * into capabilities only where the caller did not already set those keys. prettyLabel builds a
 * one-line display string from the same fields.
 */
package com.evlavex.deviceagent.data

import org.json.JSONObject

data class DeviceInfo(
    val localId: String,
    val type: String,
    val name: String,
    val iface: String? = null,
    val ipPort: String? = null,
    val status: String? = null,
    val capabilities: Map<String, Any?> = emptyMap()
) {
    companion object {
        private fun parsePair(value: String): Pair<String?, Int?> {
            if (value.isBlank()) return Pair(null, null)
            val parts = value.split(":")
            if (parts.isEmpty()) return Pair(null, null)

            // Soporta "host:puerto" con prefijo opcional IP/TCP/LAN/ZKLAN
            val startIndex = if (parts[0].equals("IP", ignoreCase = true) ||
                parts[0].equals("TCP", ignoreCase = true) ||
                parts[0].equals("LAN", ignoreCase = true) ||
                parts[0].equals("ZKLAN", ignoreCase = true)) 1 else 0
            // A bare prefix such as "LAN" leaves nothing after the skipped token, so it yields
            // (null, null).
            if (parts.size <= startIndex) return Pair(null, null)

            val host = parts[startIndex].trim().takeIf { it.isNotBlank() }
            val port = parts.getOrNull(startIndex + 1)?.trim()?.toIntOrNull()
            return Pair(host, port)
        }
    }

    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("local_id", localId)
        json.put("type", type)
        json.put("name", name)
        if (!iface.isNullOrBlank()) json.put("interface", iface)

        // Lowercasing lets "TCP" and "Lan" match. A null iface becomes "", so no host or port is
        // inferred.
        val ifaceNorm = iface?.lowercase().orEmpty()

        // 1) Inferir host/puerto desde local_id o ip_port (solo interfaces tcp/lan)
        val (hostFinal, portFinal) =
            if (ifaceNorm == "tcp" || ifaceNorm == "lan") inferIpAndPort(localId, ipPort) else Pair(null, null)

        // 2) Llenar campos top-level
        if (!hostFinal.isNullOrBlank()) {
            // The host is written under both ip and ip_address, and also under host for lan only.
            json.put("ip", hostFinal)
            json.put("ip_address", hostFinal)
            if (ifaceNorm == "lan") json.put("host", hostFinal)
        }

        val ipPortFinal = when {
            !ipPort.isNullOrBlank() -> ipPort
            !hostFinal.isNullOrBlank() && portFinal != null -> "$hostFinal:$portFinal"
            else -> null
        }

        if (!ipPortFinal.isNullOrBlank()) json.put("ip_port", ipPortFinal)

        if (portFinal != null) {
            json.put("tcp_port", portFinal)
            if (ifaceNorm == "lan") json.put("port", portFinal)
        }

        if (!status.isNullOrBlank()) json.put("status", status)

        // 3) capabilities
        val cap = JSONObject()
        for ((k, v) in capabilities) {
            // Null values are stored as JSONObject.NULL so the key still appears. Types other than
            // the listed primitives are sent as their toString text.
            if (v == null) cap.put(k, JSONObject.NULL)
            else if (v is Boolean || v is Int || v is Long || v is Double || v is Float || v is String) cap.put(k, v)
            else cap.put(k, v.toString())
        }
        // Derived values only fill gaps, so a capability the caller already set keeps its value.
        if (!hostFinal.isNullOrBlank()) {
            if (!cap.has("ip")) cap.put("ip", hostFinal)
            if (ifaceNorm == "lan" && !cap.has("host")) cap.put("host", hostFinal)
        }
        if (portFinal != null) {
            if (!cap.has("tcp_port")) cap.put("tcp_port", portFinal)
            if (ifaceNorm == "lan" && !cap.has("port")) cap.put("port", portFinal)
        }
        if (!ipPortFinal.isNullOrBlank() && !cap.has("ip_port")) cap.put("ip_port", ipPortFinal)

        json.put("capabilities", cap)
        return json
    }

    fun prettyLabel(): String {
        val ipText = buildString {
            if (!iface.isNullOrBlank()) append(" iface=$iface")
            if (!ipPort.isNullOrBlank()) append(" $ipPort")
        }
        return "[$type] $name ($localId)$ipText".trim()
    }

    /**
     * localId takes precedence when it yields a port. Otherwise ipPort is parsed, and a localId
     * without a port (such as a plain label) is the last resort.
     */
    private fun inferIpAndPort(localId: String, ipPort: String?): Pair<String?, Int?> {
        // 1) desde local_id
        val fromId = parsePair(localId)
        if (fromId.second != null) return fromId

        // 2) desde ipPort si viene poblado
        if (!ipPort.isNullOrBlank()) {
            val fromIpPort = parsePair(ipPort)
            if (!fromIpPort.first.isNullOrBlank() || fromIpPort.second != null) return fromIpPort
        }

        // localId "Caja" with a null ipPort returns ("Caja", null), so toJson writes "Caja" as ip.
        return fromId
    }
}
