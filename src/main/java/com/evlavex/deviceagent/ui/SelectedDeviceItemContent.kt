/*
 * Item body for the selected-devices lazy list. It reads the device at index and always draws its
 * DeviceRow as selected, with the labels Quitar and Agregar and a tap that removes the device from
 * the selection. Like DeviceItemContent, it folds change flags for scope and index into dirty,
 * skips the group when nothing changed and the composer allows skipping, and records trace events
 * only while tracing is active.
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

internal class SelectedDeviceItemContent(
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
            val dev = items[index]
            // selected is fixed to true without checking selectedIds, because every item here
            // comes from the selected list.
            DeviceRow(
                d = dev,
                selected = true,
                onToggle = RemoveSelectionAction(vm, dev),
                actionLabel = "Quitar",
                trailingLabel = "Agregar",
                composer = composer,
                changed = 27704,
                default = 0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
