package com.cydenia.vehicleconnect.agent

import android.app.Application
import android.content.Intent
import android.content.pm.Signature
import androidx.test.core.app.ApplicationProvider
import com.cydenia.vehicleconnect.agent.Backend.call
import com.cydenia.vehicleconnect.agent.Backend.pairVehicle
import com.cydenia.vehicleconnect.agent.ComposeTestKit.allTexts
import com.cydenia.vehicleconnect.agent.ComposeTestKit.click
import com.cydenia.vehicleconnect.agent.Screens.listed
import com.cydenia.vehicleconnect.agent.Screens.save
import com.cydenia.vehicleconnect.agent.Screens.until
import com.cydenia.vehicleconnect.agent.Screens.waitFor
import com.cydenia.vehicleconnect.agent.lab.AndroidLabPlatform
import com.cydenia.vehicleconnect.agent.lab.CameraCode
import com.cydenia.vehicleconnect.agent.lab.LabEvent
import com.cydenia.vehicleconnect.agent.lab.LabEventType
import com.cydenia.vehicleconnect.agent.lab.LabJournal
import com.cydenia.vehicleconnect.agent.stubs.DiscoveryAppStandIn
import com.cydenia.vehicleconnect.agent.stubs.FactoryDvrStandIn
import com.cydenia.vehicleconnect.agent.stubs.JConnectBackend
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
class LaboratoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var backend: JConnectBackend? = null
    private val journal get() = LabJournal.get(app)

    @After
    fun stop() {
        backend?.stop()
        DiscoveryAppStandIn.lastInventoryAt = null
        DiscoveryAppStandIn.pendingBytes = null
        TestAgentApplication.restartProcess()
    }

    /** MainActivity → Ajustes → Laboratório → [tab]. */
    private fun openLab(tab: String = "Energia"): ActivityController<MainActivity> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        click("Ajustes")
        click("Laboratório")
        click(tab)
        return activity
    }

    private fun events() = journal.history.value.events.map { it.type }

    @Test
    fun energyJournalsBootServiceScreenAndShutdownNewestFirst() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        until("boot journaled") { LabEventType.BOOT in events() }
        // On API 35 the boot receiver leaves the service alone.
        assertNull(shadowOf(app).nextStartedService)
        val service = Robolectric.buildService(AgentRuntimeService::class.java).create()
        listOf(Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_SHUTDOWN).forEach {
            Thread.sleep(5)
            app.sendBroadcast(Intent(it))
        }
        until("screen and shutdown journaled") { events().size == 5 }
        openLab().use {
            waitFor("Registrando")
            waitFor("App iniciado")
            val labels = (LabEventType.entries - LabEventType.SLEEP - LabEventType.WAKE).map { it.label }.toTypedArray()
            assertEquals(
                listOf("App iniciado", "Desligamento do Android", "Tela ligada", "Tela desligada", "Serviço iniciado", "Inicialização do Android"),
                listed(*labels),
            )
            save("laboratory-energy.png")
            service.destroy()
            waitFor("Parado")
        }
        // A new process reads the same journal back from noBackupFilesDir.
        val before = journal.history.value
        TestAgentApplication.restartProcess()
        until("journal read back") { journal.history.value.events.size == 6 }
        assertEquals(before, journal.history.value)
    }

    @Test
    fun e1TestReportsAScreenOffWakeAfterPreparation() {
        openLab().use {
            waitFor("Aguardando teste")
            click("Preparar teste E1")
            waitFor("Desligue e tranque o carro, espere 15 min, ligue o clima pelo celular, volte e abra esta tela.")
            waitFor("Não acordou entre")
            val prepared = journal.history.value.preparedAt!!
            Thread.sleep(10)
            journal.record(LabEvent(LabEventType.SLEEP, prepared + 2, true), LabEvent(LabEventType.WAKE, prepared + 5, true, interactive = false))
            waitFor("com a tela desligada — conferir com o horário do comando")
        }
    }

    @Test
    fun aJournalThatCannotBeWrittenIsReported() {
        File(app.noBackupFilesDir, "laboratorio.json.new").mkdirs()
        openLab().use {
            waitFor("Falha ao gravar o registro local.")
        }
    }

    @Test
    fun discoveryTabFollowsTheInstalledApp() {
        openLab("Descoberta").use {
            waitFor("Instale o Descoberta pelo APK personalizado")
        }
        val agentSignature = Signature("0a0b0c")
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(agentSignature)
        DiscoveryAppStandIn.install(app, "1.4.0", Signature("0d0e0f"))
        openLab("Descoberta").use {
            waitFor("A assinatura do app instalado é diferente da assinatura do agente.")
            assertTrue("Instalado · 1.4.0" in allTexts())
        }
    }

    @Test
    fun trustedDiscoveryShowsItsStatusAndOpensWithATicket() {
        backend = Backend.start()
        val vehicleId = pairVehicle(AgentController.get(app))
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature("0a0b0c"))
        DiscoveryAppStandIn.install(app, "1.4.0", Signature("0a0b0c"))
        DiscoveryAppStandIn.lastInventoryAt = java.time.Instant.parse("2026-12-15T10:00:00Z").toEpochMilli()
        DiscoveryAppStandIn.pendingBytes = 2048
        call("PUT", "/stub/vehicles/$vehicleId/discovery", JSONObject().put("recordingCompletedAt", "2026-12-14T08:30:00Z"))

        openLab("Descoberta").use {
            waitFor("Último inventário")
            assertTrue(allTexts().any { it.endsWith("· pendente") })
            assertTrue("2,0 kB" in allTexts() || "2.0 kB" in allTexts())
            click("Abrir Descoberta")
            waitFor("Conecte a central ao PortalNet para solicitar o ticket.")
            val service = Robolectric.buildService(AgentRuntimeService::class.java).create().startCommand(0, 1)
            until("online") { AgentController.get(app).models.value.agentState.connection == ConnectionState.ONLINE }
            it.pause().resume()
            waitFor("enviada")
            click("Abrir Descoberta")
            until("discovery started") { shadowOf(app).peekNextStartedActivity()?.`package` == DiscoveryAppStandIn.PACKAGE }
            val ticket = shadowOf(app).nextStartedActivity.getStringExtra(AgentDiscoveryLab.EXTRA_TICKET)
            assertTrue(Regex("[A-Za-z0-9_-]{43}").matches(ticket!!))
            save("laboratory-discovery.png")
            service.destroy()
        }
    }

    @Test
    fun factoryDvrOpensItsLiveViewOrItsLauncher() {
        val platform = AndroidLabPlatform.get(app)
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            assertEquals(CameraCode.DVR_NOT_FOUND, platform.openDvr(it.get()).code)
            FactoryDvrStandIn.install(app, liveViewOpen = true, launcher = true)
            assertEquals(CameraCode.OK, platform.openDvr(it.get()).code)
            assertEquals(FactoryDvrStandIn.LIVE_VIEW, shadowOf(app).nextStartedActivity.component)
        }
        FactoryDvrStandIn.install(app, liveViewOpen = false, launcher = true)
        openLab("Câmeras").use {
            waitFor("DVR de fábrica instalado", 15_000)
            click("Abrir DVR de fábrica")
            // No car readings: the gear is unknown, so P is confirmed by hand.
            click("O carro está parado em P")
            click("Abrir")
            // The window manager hands focus back to the activity once the sheet's window is gone.
            it.windowFocusChanged(true)
            waitFor("DVR aberto")
            assertEquals(FactoryDvrStandIn.LAUNCHER, shadowOf(app).nextStartedActivity.component)
            until("journaled") { journal.history.value.events.any { e -> e.type == LabEventType.DVR && e.code == CameraCode.OK } }
        }
    }
}
