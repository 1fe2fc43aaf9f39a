/*
 * Key function that gives each DeviceInfo its localId as the lazy-list item key.
 */
package com.evlavex.deviceagent.ui

import com.evlavex.deviceagent.data.DeviceInfo

internal object DeviceIdKey : (DeviceInfo) -> Any {
    override fun invoke(it: DeviceInfo): Any = it.localId
}
