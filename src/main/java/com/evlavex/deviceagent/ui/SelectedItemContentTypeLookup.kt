/*
 * Maps an index in the selected list to the content type of the device there.
 */
package com.evlavex.deviceagent.ui

import com.evlavex.deviceagent.data.DeviceInfo

internal class SelectedItemContentTypeLookup(private val contentType: (DeviceInfo) -> Any?, private val items: List<DeviceInfo>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
