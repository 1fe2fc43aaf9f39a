/*
 * Hides the manual-entry form by writing false to showManual, and keeps the typed values.
 */
package com.evlavex.deviceagent.ui

import androidx.compose.runtime.MutableState

internal class CloseManualAction(private val showManual: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        writeShowManual(showManual, false)
    }
}
