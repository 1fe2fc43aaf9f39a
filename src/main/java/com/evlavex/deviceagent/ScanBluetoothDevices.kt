/*
 * Returns the paired devices reported by the view model's bluetoothScanner.
 */
package com.evlavex.deviceagent

import com.evlavex.deviceagent.data.DeviceInfo

suspend fun scanBluetoothDevices(model: MainViewModel): List<DeviceInfo> {
    return model.bluetoothScanner.getPairedDevices()
}
