/*
 * Launches MainActivity under Robolectric through the Compose rule. It checks that Conexión starts
 * selected, that clicking each tab shows a control found only on that tab, and that the app name,
 * application theme and service channel name resolve as expected.
 */
package com.evlavex.deviceagent

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnConexionAndSwitchesTabs() {
        // Tabs are matched by text plus selectability so that the "Conexión" title on the form is
        // not matched as well.
        rule.onNode(hasText("Conexión") and isSelectable()).assertIsSelected()
        rule.onNodeWithText("Probar conexión").assertExists()
        rule.onNode(hasText("Estado") and isSelectable()).performClick()
        rule.onNodeWithText("Actualizar").assertExists()
        rule.onNode(hasText("Dispositivos") and isSelectable()).performClick()
        rule.onNodeWithText("Escanear").assertExists()

        val activity = rule.activity
        assertEquals("Evlavex Device Agent", activity.getString(R.string.app_name))
        assertEquals(R.style.Theme_EvlavexDeviceAgent, activity.applicationInfo.theme)
        assertEquals("Servicio del agente", activity.getString(R.string.service_channel_name))
    }
}
