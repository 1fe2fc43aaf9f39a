package com.evlavex.deviceagent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

import com.evlavex.deviceagent.MainViewModel
import com.evlavex.deviceagent.data.DeviceInfo

/**
 * This renders the list given by the caller instead of reading vm, so rows follow the caller's
 * list.
 */
internal class SelectedDevicesContent(
    private val selectedList: kotlin.collections.List<DeviceInfo>,
    private val vm: MainViewModel
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val items: kotlin.collections.List<DeviceInfo> = selectedList
        val key: (DeviceInfo) -> Any = SelectedDeviceIdKey
        val contentType: (DeviceInfo) -> Any? = NoSelectedContentType
        @Suppress("UNCHECKED_CAST")
        lazyColumn.items(count = items.size, key = if (key == null) null else SelectedItemKeyLookup(key, items), contentType = SelectedItemContentTypeLookup(contentType, items), itemContent = composableLambdaInstance(-632812321, true, SelectedDeviceItemContent(items, vm)) as @Composable LazyItemScope.(Int) -> Unit)
    }
}
