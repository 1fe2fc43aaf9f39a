/*
 * Item body for the discovered-devices lazy list. For the row at index, it takes that DeviceInfo,
 * checks whether its localId is in the view model's selectedIds, and draws a DeviceRow whose tap
 * toggles that selection. It follows Compose's calling convention: it merges change flags for
 * scope and index into dirty, skips the whole group when nothing changed and the composer allows
 * skipping, and records trace events only while tracing is active.
 */
package com.evlavex.deviceagent.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.evlavex.deviceagent.MainViewModel
import com.evlavex.deviceagent.data.DeviceInfo

internal class DeviceItemContent(
    private val items: List<DeviceInfo>,
    private val vm: MainViewModel
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        // Compose change flags for the scope and index parameters
        val scopeDirty = if ((changed and 0xe) == 0) {
            changed or (if (composer.changed(scope)) 4 else 2)
        } else {
            changed
        }
        val dirty = if ((changed and 0x70) == 0) {
            scopeDirty or (if (composer.changed(index)) 32 else 16)
        } else {
            scopeDirty
        }
        if (((dirty and 0x2db) == 146) && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)")
            }
            // items is the list captured when DiscoveredDevicesContent ran, so index must fall
            // within that list's size.
            val dev = items[index]
            val selected = vm.selectedIds.contains(dev.localId)
            // Both labels are null here, unlike the selected list, which passes Quitar and
            // Agregar.
            DeviceRow(
                d = dev,
                selected = selected,
                onToggle = ToggleSelectionAction(vm, dev),
                actionLabel = null,
                trailingLabel = null,
                composer = composer,
                changed = 8,
                default = 24
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
