/*
 * Returns the IP devices that NetworkScanner finds, using the view model's ctx.
 */
package com.evlavex.deviceagent

import com.evlavex.deviceagent.data.DeviceInfo
import com.evlavex.deviceagent.scan.NetworkScanner

suspend fun discoverNetworkDevices(model: MainViewModel): List<DeviceInfo> {
    return NetworkScanner.discoverIpDevices(model.ctx)
}
