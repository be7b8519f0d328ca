/*
 * Robolectric tests for LocalToolsActivity, the screen that lists launchable apps on the head unit
 * and offers shortcuts to system settings. install registers a package with one launcher activity
 * in the shadow PackageManager, setting the flags and attributes the filter is checked against.
 * The tests open the screen through tools, either as the full app list or as connections only, and
 * read the result back with listed and allTexts. Favourites are toggled with star and read back
 * from SharedPreferences after the activity is closed and opened again.
 */
package com.cydenia.vehicleconnect.agent

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.cydenia.vehicleconnect.agent.ComposeTestKit.allTexts
import com.cydenia.vehicleconnect.agent.ComposeTestKit.click
import com.cydenia.vehicleconnect.agent.ComposeTestKit.idle
import com.cydenia.vehicleconnect.agent.ComposeTestKit.node
import com.cydenia.vehicleconnect.agent.ComposeTestKit.nodes
import com.cydenia.vehicleconnect.agent.ComposeTestKit.roots
import com.cydenia.vehicleconnect.agent.ComposeTestKit.texts
import com.cydenia.vehicleconnect.agent.ComposeTestKit.typeInto
import com.cydenia.vehicleconnect.agent.Screens.listed
import com.cydenia.vehicleconnect.agent.Screens.save
import com.cydenia.vehicleconnect.agent.Screens.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h2000dp-land-mdpi")
class LocalToolsActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Installs a package with one launcher activity named "<package>.MainActivity"; system sets
     * FLAG_SYSTEM, while exported and enabled go on the activity. Returns its component.
     */
    private fun install(packageName: String, label: String, exported: Boolean = true, enabled: Boolean = true, system: Boolean = false): ComponentName {
        val component = ComponentName(packageName, "$packageName.MainActivity")
        val application = ApplicationInfo().apply {
            this.packageName = packageName
            flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
        }
        val packageManager = shadowOf(app.packageManager)
        packageManager.installPackage(PackageInfo().apply { this.packageName = packageName; applicationInfo = application })
        packageManager.addOrUpdateActivity(ActivityInfo().apply {
            this.packageName = packageName
            name = component.className
            nonLocalizedLabel = label
            this.exported = exported
            this.enabled = enabled
            applicationInfo = application
        })
        // The MAIN and LAUNCHER filter makes the activity show up in launcher queries.
        packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        return component
    }

    private fun tools(connectionsOnly: Boolean = false): ActivityController<LocalToolsActivity> =
        Robolectric.buildActivity(LocalToolsActivity::class.java, LocalToolsActivity.intent(app, connectionsOnly)).setup()

    /** The star on the row of [label]. */
    private fun star(label: String) {
        // The row is located by the bounds of its label; the star is the "Favorito" node whose
        // vertical centre falls within that row.
        val row = node(label).second.boundsInRoot
        val star = roots().flatMap { nodes(it) }.first { "Favorito" in it.texts() && it.boundsInRoot.center.y in row.top..row.bottom }
        // The star's own node may not be clickable, so this walks up its parents to the first one
        // that has an OnClick action and invokes it directly.
        val target = generateSequence(star) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
        target.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    @Test
    fun startsFromTheMainScreenButtons() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            waitFor("Apps da central")
            click("Apps da central")
            click("Conexões")
            // nextStartedActivity gives the newest first.
            val started = generateSequence { shadowOf(app).nextStartedActivity }.filter { it.component?.className == LocalToolsActivity::class.java.name }.toList().reversed()
            assertEquals(listOf(false, true), started.map { it.getBooleanExtra(LocalToolsActivity.EXTRA_CONNECTIONS_ONLY, true) })
        }
    }

    @Test
    fun centralListsOnlyPermittedAppsAndSearchesByLabel() {
        install("com.example.maps", "Mapas")
        install("com.example.radio", "Rádio")
        install("com.example.system", "Sistema", system = true)
        install("com.example.hidden", "Oculto", exported = false)
        install("com.example.off", "Desligado", enabled = false)
        install("com.desaysv.engineering", "Engenharia")
        install("com.chery.diagnostics", "Diagnóstico")
        // Of all the apps installed here, only Mapas and Rádio may be listed; the system,
        // unexported, disabled, two vendor and malformed packages, and JConnect, must all be left
        // out.
        install("1example.bad", "Malformado")
        tools().use {
            waitFor("Mapas")
            save("local-tools.png")
            val texts = allTexts()
            assertTrue("Central" in texts && "Buscar apps instalados" in texts)
            assertEquals(listOf("Mapas", "Rádio"), listed("Mapas", "Rádio", "Sistema", "Oculto", "Desligado", "Engenharia", "Diagnóstico", "Malformado", "JConnect"))
            // The query is in capitals and still finds "Rádio", so matching ignores case.
            typeInto("Buscar apps instalados", "RÁD")
            assertEquals(listOf("Rádio"), listed("Mapas", "Rádio"))
            typeInto("Buscar apps instalados", "navegador")
            assertTrue("Nenhum app local encontrado." in allTexts())
        }
    }

    @Test
    fun favouritesComeFirstAreCappedAtEightAndSurviveARestart() {
        val labels = (1..9).map { "App $it" }
        labels.forEachIndexed { index, label -> install("com.example.app$index", label) }
        tools().use {
            waitFor("App 9")
            star("App 9")
            // A starred app moves above every other app; starring it again restores label order.
            assertEquals("App 9", listed(*labels.toTypedArray()).first())
            star("App 9")
            assertEquals(labels, listed(*labels.toTypedArray()))
            // Stars App 9 down to App 1, which is nine stars; only eight are kept, so the last
            // one, App 1 (com.example.app0), is not stored.
            labels.reversed().forEach { star(it) }
        }
        // Favourites are stored as flattened component names in the "components" set of this
        // preferences file.
        val kept = app.getSharedPreferences("local_tools_favorites", 0).getStringSet("components", emptySet())!!
        assertEquals(8, kept.size)
        assertFalse("com.example.app0/com.example.app0.MainActivity" in kept)
        tools().use {
            waitFor("App 1")
            // After reopening, the eight favourites come first, so App 1, the only one not
            // starred, is listed last.
            assertEquals("App 1", listed(*labels.toTypedArray()).last())
        }
    }

    @Test
    fun opensAppsAndSettingsAndReportsWhatCannotStart() {
        val maps = install("com.example.maps", "Mapas")
        val radio = install("com.example.radio", "Rádio")
        tools().use {
            waitFor("Mapas")
            click("Mapas")
            assertEquals(maps, shadowOf(app).nextStartedActivity.component)
            listOf(
                "Wi-Fi" to Settings.ACTION_WIFI_SETTINGS, "Bluetooth" to Settings.ACTION_BLUETOOTH_SETTINGS,
                "Tela" to Settings.ACTION_DISPLAY_SETTINGS, "Som" to Settings.ACTION_SOUND_SETTINGS,
            ).forEach { (label, action) ->
                click(label)
                assertEquals(action, shadowOf(app).nextStartedActivity.action)
            }
            shadowOf(app.packageManager).removePackage(radio.packageName)
            // Once the package is removed, checkActivities(true) makes starting an intent that
            // resolves to nothing throw, so the click must show the error message instead of
            // starting anything.
            shadowOf(app).checkActivities(true)
            click("Rádio")
            assertTrue("Não foi possível abrir: não encontrado nesta central." in allTexts())
            click("Voltar")
            // "Voltar" finishes the activity.
            assertTrue(it.get().isFinishing)
        }
    }

    @Test
    fun connectionsShowOnlyTheSettingsShortcuts() {
        install("com.example.maps", "Mapas")
        // In connections-only mode the app list and its search field are absent, while the four
        // settings shortcuts remain.
        tools(connectionsOnly = true).use {
            waitFor("Conexões")
            val texts = allTexts()
            assertTrue(listOf("Wi-Fi", "Bluetooth", "Tela", "Som").all { it in texts })
            assertFalse(listOf("Apps instalados", "Buscar apps instalados", "Mapas").any { it in texts })
        }
    }
}
