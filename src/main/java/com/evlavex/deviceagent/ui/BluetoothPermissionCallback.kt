/*
 * Handles a permission result: a grant starts a device scan, while a denial sets a toast saying
 * only IP devices will be scanned.
 */
package com.evlavex.deviceagent.ui

import com.evlavex.deviceagent.MainViewModel

internal class BluetoothPermissionCallback(private val vm: MainViewModel) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted) {
            vm.scanDevices()
        } else {
            vm.toastMessage = "Permisos Bluetooth no otorgados. Se escanear\u00e1n s\u00f3lo dispositivos IP."
        }
    }
}
