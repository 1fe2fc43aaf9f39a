/*
 * Click handler that removes the captured device's localId from the view model's selection,
 * unconditionally.
 */
package com.evlavex.deviceagent.ui

import com.evlavex.deviceagent.MainViewModel
import com.evlavex.deviceagent.data.DeviceInfo

internal class RemoveSelectionAction(private val vm: MainViewModel, private val dev: DeviceInfo) : () -> Unit {
    override fun invoke() {
        vm.removeFromSelection(dev.localId)
    }
}
