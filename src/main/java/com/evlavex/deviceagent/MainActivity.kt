/*
 * Hosts the Compose UI: on creation it draws AppRoot inside MaterialTheme and passes it the
 * activity-scoped MainViewModel returned by viewModel().
 */
package com.evlavex.deviceagent

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evlavex.deviceagent.ui.AppRoot

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { AppRoot(viewModel()) } }
    }
}
