/*
 * Turns a list index into the key of the device stored there.
 */
package com.evlavex.deviceagent.ui

import com.evlavex.deviceagent.data.DeviceInfo

internal class ItemKeyLookup(private val key: (DeviceInfo) -> Any, private val items: List<DeviceInfo>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
