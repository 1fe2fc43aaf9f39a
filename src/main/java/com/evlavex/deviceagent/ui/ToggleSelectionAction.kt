/*
 * Click handler that flips the device's selection: a localId already in selectedIds is removed,
 * and any other is added.
 */
package com.evlavex.deviceagent.ui

import com.evlavex.deviceagent.MainViewModel
import com.evlavex.deviceagent.data.DeviceInfo

internal class ToggleSelectionAction(private val vm: MainViewModel, private val dev: DeviceInfo) : () -> Unit {
    override fun invoke() {
        if (vm.selectedIds.contains(dev.localId)) vm.removeFromSelection(dev.localId) else vm.addToSelection(dev.localId)
    }
}
