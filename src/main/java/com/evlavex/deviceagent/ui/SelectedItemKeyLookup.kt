/*
 * Turns an index in the selected list into that device's item key.
 */
package com.evlavex.deviceagent.ui

import com.evlavex.deviceagent.data.DeviceInfo

internal class SelectedItemKeyLookup(private val key: (DeviceInfo) -> Any, private val items: List<DeviceInfo>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
