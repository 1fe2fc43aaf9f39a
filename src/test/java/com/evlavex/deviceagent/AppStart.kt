package com.evlavex.deviceagent

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evlavex.deviceagent.data.ConfigStore
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/**
 * The app's start in its host, Robolectric (not a test; run it as the README says):
 *   mvn -B test -Dtest=AppStart -Dagent.url=http://127.0.0.1:8069 [-Dagent.seconds=30]
 * Stores agent.url as the saved base URL, opens MainActivity, grants the runtime permissions a person
 * would, hands the app's service intents to the real service, runs the main looper for agent.seconds
 * and saves what each tab shows under target/app-start/ (semantics tree; PNG too when the run's graphics
 * mode is NATIVE, as with -Drobolectric.graphicsMode=NATIVE on x86-64).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val store = ConfigStore(app)
        System.getProperty("agent.url")?.takeIf { it.isNotBlank() }?.let { store.save(store.load().copy(baseUrl = it)) }
        shadowOf(app).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN
        )
        val host = ServiceHost(app)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val end = System.currentTimeMillis() + (System.getProperty("agent.seconds") ?: "10").toLong() * 1000
            while (System.currentTimeMillis() < end) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                host.pump()
            }
            val out = File("target/app-start").apply { mkdirs() }
            val native = ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE
            listOf("Conexión", "Dispositivos", "Estado").forEachIndexed { i, tab ->
                rule.onNode(hasText(tab) and isSelectable()).performClick()
                rule.waitForIdle()
                File(out, "tab$i.txt").writeText(rule.onRoot().printToString(Int.MAX_VALUE))
                if (native) scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File(out, "tab$i.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
            host.destroy()
        }
    }
}
