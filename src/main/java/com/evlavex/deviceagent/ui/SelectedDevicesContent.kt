/*
 * Builds the selected-devices lazy column from the selectedList given at construction. It adds one
 * item per device, keyed by localId with a null content type, each drawn by
 * SelectedDeviceItemContent.
 */
package com.evlavex.deviceagent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

import com.evlavex.deviceagent.MainViewModel
import com.evlavex.deviceagent.data.DeviceInfo

internal class SelectedDevicesContent(
    private val selectedList: List<DeviceInfo>,
    private val vm: MainViewModel
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Unlike DiscoveredDevicesContent, this list is fixed at construction rather than read
        // from the view model on each call.
        @Suppress("UNCHECKED_CAST")
        lazyColumn.items(count = selectedList.size, key = SelectedItemKeyLookup(SelectedDeviceIdKey, selectedList), contentType = SelectedItemContentTypeLookup(NoSelectedContentType, selectedList), itemContent = composableLambdaInstance(-632812321, true, SelectedDeviceItemContent(selectedList, vm)) as @Composable LazyItemScope.(Int) -> Unit)
    }
}
