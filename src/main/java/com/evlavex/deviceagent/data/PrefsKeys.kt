/*
 * Holds the key names for the agent's SharedPreferences file. ConfigStore opens the file named by
 * PREFS_NAME and uses the configuration keys from BASE_URL through DEVICE_EVENT_SEND_MAX_ATTEMPTS.
 * The remaining keys name device lists and runtime state values.
 */
package com.evlavex.deviceagent.data

object PrefsKeys {
    /**
     * Changing this name opens a new, empty file. load would then fall back to every default and
     * generate a new install id.
     */
    const val PREFS_NAME = "evlavex_device_agent_prefs"

    /**
     * Renaming any key leaves values saved under the old name unread, and load returns its default
     * for that setting instead.
     */
    const val BASE_URL = "base_url"
    const val AGENT_ID = "agent_id"
    const val TOKEN = "token"
    const val AGENT_NAME = "agent_name"
    const val MACHINE_NAME = "machine_name"
    const val INSTALL_ID = "install_id"

    const val VERIFY_SSL = "verify_ssl"
    const val HTTP_TIMEOUT_SEC = "http_timeout_sec"
    const val HTTP_RETRIES = "http_retries"
    const val HTTP_RETRY_BACKOFF_SEC = "http_retry_backoff_sec"

    const val HEARTBEAT_INTERVAL_SEC = "heartbeat_interval_sec"
    const val DEVICE_PUSH_INTERVAL_SEC = "device_push_interval_sec"
    const val JOB_POLL_INTERVAL_SEC = "job_poll_interval_sec"
    const val JOBS_PULL_LIMIT = "jobs_pull_limit"
    const val PRINT_ENCODING = "print_encoding"

    const val PROFILES_ENABLED = "profiles_enabled"
    const val PROFILES_PULL_ENDPOINT = "profiles_pull_endpoint"
    const val PROFILES_PULL_INTERVAL_SEC = "profiles_pull_interval_sec"

    const val DEVICE_EVENT_ENDPOINT = "device_event_endpoint"
    const val DEVICE_EVENT_QUEUE_MAX = "device_event_queue_max"
    const val DEVICE_EVENT_BATCH_MAX = "device_event_batch_max"
    const val DEVICE_EVENT_SEND_BACKOFF_SEC = "device_event_send_backoff_sec"
    const val DEVICE_EVENT_SEND_MAX_ATTEMPTS = "device_event_send_max_attempts"

    const val MANUAL_DEVICES_JSON = "manual_devices_json"
    const val SELECTED_DEVICES_JSON = "selected_devices_json"
    const val ENABLED_IDS_JSON = "enabled_ids_json"

    /**
     * The state keys share the "state_" prefix, which keeps them apart from the configuration keys
     * above in the same file.
     */
    const val SERVICE_ENABLED = "state_service_enabled"
    const val SERVICE_RUNNING = "state_service_running"
    const val CONNECTED = "state_connected"
    const val LAST_HEARTBEAT_OK = "state_last_heartbeat_ok"
    const val LAST_DEVICES_PUSH_OK = "state_last_devices_push_ok"
    const val LAST_JOB_OK = "state_last_job_ok"
    const val LAST_JOB_ERROR = "state_last_job_error"
    const val LAST_JOBS_PULL = "state_last_jobs_pull"
    const val LAST_ERROR = "state_last_error"
}
