/*
 * Builds the discovered-devices lazy column. It reads vm.discoveredDevices once and adds one item
 * per device, keyed by localId with no content type, each drawn by DeviceItemContent.
 */
package com.evlavex.deviceagent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

import com.evlavex.deviceagent.MainViewModel
import com.evlavex.deviceagent.data.DeviceInfo

internal class DiscoveredDevicesContent(private val vm: MainViewModel) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val items = vm.discoveredDevices
        // The wrapped DeviceItemContent is cast to the composable item-lambda type that items
        // expects.
        @Suppress("UNCHECKED_CAST")
        lazyColumn.items(count = items.size, key = ItemKeyLookup(DeviceIdKey, items), contentType = ItemContentTypeLookup(NoContentType, items), itemContent = composableLambdaInstance(-632812321, true, DeviceItemContent(items, vm)) as @Composable LazyItemScope.(Int) -> Unit)
    }
}
