/*
 * Maps a list index to the content type of the device at that index.
 */
package com.evlavex.deviceagent.ui

import com.evlavex.deviceagent.data.DeviceInfo

internal class ItemContentTypeLookup(private val contentType: (DeviceInfo) -> Any?, private val items: List<DeviceInfo>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
