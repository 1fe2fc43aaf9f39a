/*
 * Text-change handler that stores each new name input in the manualName state.
 */
package com.evlavex.deviceagent.ui

import androidx.compose.runtime.MutableState

internal class ManualNameChange(private val manualName: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        writeManualName(manualName, it)
    }
}
