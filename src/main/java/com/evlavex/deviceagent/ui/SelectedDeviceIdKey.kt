/*
 * Key function that gives each selected DeviceInfo its localId as the item key.
 */
package com.evlavex.deviceagent.ui

import com.evlavex.deviceagent.data.DeviceInfo

internal object SelectedDeviceIdKey : (DeviceInfo) -> Any {
    override fun invoke(it: DeviceInfo): Any = it.localId
}
