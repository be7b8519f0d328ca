package com.cydenia.vehicleconnect.agent

import android.app.Application
import android.Manifest
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.util.Size
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.cydenia.vehicleconnect.agent.ComposeTestKit.idle
import com.cydenia.vehicleconnect.agent.ComposeTestKit.node
import com.cydenia.vehicleconnect.agent.lab.GpsSignal
import java.time.Instant
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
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
    /**
     * Only the Discovery test starts a backend, so for every other test this stays null and stop
     * skips it.
     */
    private var backend: JConnectBackend? = null
    /**
     * Read through a getter so each access calls LabJournal.get again, which matters after
     * restartProcess clears the singleton and a second process must read the file back.
     */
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

    /**
     * The journal's event types in the order history keeps them, used to count what has been
     * recorded so far.
     */
    private fun events() = journal.history.value.events.map { it.type }

    @Test
    fun energyJournalsBootServiceScreenAndShutdownNewestFirst() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        until("boot journaled") { LabEventType.BOOT in events() }
        // On API 35 the boot receiver leaves the service alone.
        assertNull(shadowOf(app).nextStartedService)
        // The service is created directly rather than started, so its create step alone accounts
        // for the "Serviço iniciado" event.
        val service = Robolectric.buildService(AgentRuntimeService::class.java).create()
        listOf(Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_SHUTDOWN).forEach {
            // Spaces the broadcasts so each event is recorded later than the one before it, which
            // the newest-first list below relies on.
            Thread.sleep(5)
            app.sendBroadcast(Intent(it))
        }
        // Five events: boot, service start, screen off, screen on and shutdown; opening the lab
        // then adds "App iniciado", giving the 6 awaited after the restart.
        until("screen and shutdown journaled") { events().size == 5 }
        openLab().use {
            // The status reads "Registrando" while the service created above is alive, and it must
            // turn to "Parado" once that service is destroyed.
            waitFor("Registrando")
            waitFor("App iniciado")
            // Every event label except SLEEP and WAKE; listed returns the ones on screen from top
            // to bottom, so the expected order is newest first, from "App iniciado" down to the
            // boot.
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
        // The whole history, reloaded by the new process, must equal the one captured before the
        // restart.
        assertEquals(before, journal.history.value)
    }

    @Test
    fun e1TestReportsAScreenOffWakeAfterPreparation() {
        openLab().use {
            waitFor("Aguardando teste")
            // Preparing sets preparedAt in the journal, which the next lines read back.
            click("Preparar teste E1")
            waitFor("Desligue e tranque o carro, espere 15 min, ligue o clima pelo celular, volte e abra esta tela.")
            waitFor("Não acordou entre")
            val prepared = journal.history.value.preparedAt!!
            Thread.sleep(10)
            // A sleep 2 units after preparation and then a wake 5 after it with interactive =
            // false; this screen-off wake is the one the E1 result must report.
            journal.record(LabEvent(LabEventType.SLEEP, prepared + 2, true), LabEvent(LabEventType.WAKE, prepared + 5, true, interactive = false))
            waitFor("com a tela desligada — conferir com o horário do comando")
        }
    }

    @Test
    fun aJournalThatCannotBeWrittenIsReported() {
        // A directory now sits at the path of the journal's ".new" file, so writing that file
        // fails and the tab must report the failure.
        File(app.noBackupFilesDir, "laboratorio.json.new").mkdirs()
        openLab().use {
            waitFor("Falha ao gravar o registro local.")
        }
    }

    @Test
    fun discoveryTabFollowsTheInstalledApp() {
        // With no Discovery app installed, the tab offers the custom APK instead.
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
        // Same signature as the agent's, so this install passes the check that failed in the
        // previous test.
        DiscoveryAppStandIn.install(app, "1.4.0", Signature("0a0b0c"))
        DiscoveryAppStandIn.lastInventoryAt = java.time.Instant.parse("2026-12-15T10:00:00Z").toEpochMilli()
        // 2048 bytes is 2048 / 1024 = 2.0 kB; the assertion below accepts either decimal
        // separator, since the one used depends on the locale.
        DiscoveryAppStandIn.pendingBytes = 2048
        call("PUT", "/stub/vehicles/$vehicleId/discovery", JSONObject().put("recordingCompletedAt", "2026-12-14T08:30:00Z"))

        openLab("Descoberta").use {
            waitFor("Último inventário")
            assertTrue(allTexts().any { it.endsWith("· pendente") })
            assertTrue("2,0 kB" in allTexts() || "2.0 kB" in allTexts())
            click("Abrir Descoberta")
            // Without a connected runtime the ticket cannot be requested, so the first click only
            // asks for a connection.
            waitFor("Conecte a central ao PortalNet para solicitar o ticket.")
            // Starting the service lets the controller go online, which the next line waits for.
            val service = Robolectric.buildService(AgentRuntimeService::class.java).create().startCommand(0, 1)
            until("online") { AgentController.get(app).models.value.agentState.connection == ConnectionState.ONLINE }
            // Pausing and resuming the activity makes the tab show the new state before the second
            // click.
            it.pause().resume()
            waitFor("enviada")
            click("Abrir Descoberta")
            // peekNextStartedActivity leaves the intent queued, so the next line can still take it
            // with nextStartedActivity and read its extra.
            until("discovery started") { shadowOf(app).peekNextStartedActivity()?.`package` == DiscoveryAppStandIn.PACKAGE }
            val ticket = shadowOf(app).nextStartedActivity.getStringExtra(AgentDiscoveryLab.EXTRA_TICKET)
            // 43 characters from the URL-safe Base64 alphabet, which is the unpadded length of 32
            // bytes.
            assertTrue(Regex("[A-Za-z0-9_-]{43}").matches(ticket!!))
            save("laboratory-discovery.png")
            service.destroy()
        }
    }

    @Test
    fun factoryDvrOpensItsLiveViewOrItsLauncher() {
        val platform = AndroidLabPlatform.get(app)
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            // Nothing is installed yet, so opening the DVR must fail with DVR_NOT_FOUND before any
            // activity is started.
            assertEquals(CameraCode.DVR_NOT_FOUND, platform.openDvr(it.get()).code)
            FactoryDvrStandIn.install(app, liveViewOpen = true, launcher = true)
            assertEquals(CameraCode.OK, platform.openDvr(it.get()).code)
            // When the live view can be opened, it is preferred, and its component is the one
            // started.
            assertEquals(FactoryDvrStandIn.LIVE_VIEW, shadowOf(app).nextStartedActivity.component)
        }
        // With the live view closed, the Laboratory flow below must fall back to the launcher.
        FactoryDvrStandIn.install(app, liveViewOpen = false, launcher = true)
        openLab("Câmeras").use {
            waitFor("DVR de fábrica instalado")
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
    /**
     * Registers one camera with the given lens facing and JPEG output sizes in the shadow
     * CameraManager.
     */
    private fun camera(id: String, facing: Int, vararg sizes: Size) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
        // The map takes the HAL format: BLOB (0x21) is what JPEG outputs are listed under.
        val map = StreamConfigurationMapBuilder.newBuilder().apply { sizes.forEach { addOutputSize(0x21, it) } }.build()
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
    }

    /** The car reports [gear] now, as a runtime round would leave it in the model. */
    private fun gear(gear: String) {
        val controller = AgentController.get(app)
        // One public field reporting the gear, replacing whatever snapshot the state held, with
        // public reads turned on so the screen uses it.
        val field = AndroidCarPublicField("vehicle.transmission.gear_selected", gear, null, "vehicle.transmission.state")
        controller.state = controller.state.copy(carSnapshot = AndroidCarPublicSnapshot(true, listOf(field), Instant.now()), androidCarPublicReadsEnabled = true)
    }

    /**
     * A node counts as enabled when its semantics carry no Disabled property; node(label).second
     * is the semantics node of that label.
     */
    private fun enabled(label: String) = node(label).second.config.getOrNull(SemanticsProperties.Disabled) == null

    @Test
    fun camerasAreListedAndTheSheetNeedsPark() {
        // Camera 0 has two sizes; the list must show its 4000 × 3000 size, and camera 1 its only
        // size.
        camera("0", CameraCharacteristics.LENS_FACING_BACK, Size(1920, 1080), Size(4000, 3000))
        camera("1", CameraCharacteristics.LENS_FACING_FRONT, Size(1280, 720))
        gear("reverse")
        openLab("Câmeras").use {
            waitFor("2 câmeras listadas pelo sistema · DVR de fábrica indisponível")
            assertTrue(listOf("Câmera 0 · Traseira", "4000 × 3000", "Câmera 1 · Dianteira", "1280 × 720").all { it in allTexts() })
            click("Testar câmera 0")
            waitFor("Coloque a marcha em P para continuar.")
            // In reverse the sheet's Testar button stays disabled.
            assertFalse(enabled("Testar"))
            save("laboratory-cameras-sheet.png")
            gear("unknown")
            // An unknown gear brings up the manual confirmation, and Testar stays disabled until
            // that box is clicked.
            waitFor("O carro está parado em P")
            assertFalse(enabled("Testar"))
            click("O carro está parado em P")
            assertTrue(enabled("Testar"))
            gear("park")
            // Once the car itself reports park, the manual box disappears and Testar must stay
            // enabled.
            until("no manual box in P") { "O carro está parado em P" !in allTexts() }
            assertTrue(enabled("Testar"))
        }
    }

    /** Starts a capture of camera 0 in P and returns once it runs. */
    private fun capturing(): ActivityController<MainActivity> {
        camera("0", CameraCharacteristics.LENS_FACING_BACK, Size(1920, 1080))
        // Without the camera permission the capture would not start, so it is granted before the
        // sheet opens.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        gear("park")
        val activity = openLab("Câmeras")
        waitFor("Testar câmera 0")
        click("Testar câmera 0")
        click("Testar")
        // Focus is handed back as in the DVR test, once the sheet's window is gone.
        activity.windowFocusChanged(true)
        waitFor("Capturando um quadro…")
        return activity
    }

    private fun journaledCamera(code: CameraCode) =
        until("CAMERA $code journaled") { journal.history.value.events.any { it.type == LabEventType.CAMERA && it.code == code } }

    @Test
    fun aCaptureStopsWhenTheGearTurnsToReverse() {
        capturing().use {
            gear("reverse")
            waitFor(CameraCode.REVERSE.label)
            journaledCamera(CameraCode.REVERSE)
        }
    }

    @Test
    fun aCaptureStopsWhenTheAppPauses() {
        capturing().use {
            it.pause()
            journaledCamera(CameraCode.PAUSED)
        }
    }

    @Test
    fun aCaptureWithoutAFrameTimesOutAfterTenSeconds() {
        capturing().use {
            // 9 000 ms of looper time is not yet enough for a timeout; another 1 500 ms brings the
            // total to 10 500 ms, past the ten seconds.
            idle(9_000)
            assertTrue("Capturando um quadro…" in allTexts())
            idle(1_500)
            waitFor(CameraCode.TIMEOUT.label)
            journaledCamera(CameraCode.TIMEOUT)
        }
    }

    @Test
    fun aCaptureStopsWhenTheCameraPermissionIsGone() {
        capturing().use {
            // Revoking the permission while the capture runs must stop it with CAMERA_DISABLED.
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
            waitFor(CameraCode.CAMERA_DISABLED.label)
            journaledCamera(CameraCode.CAMERA_DISABLED)
        }
    }

    @Test
    fun gpsAsksForPermissionOnceAndThenOffersTheSettings() {
        openLab("GPS").use {
            // Opening the GPS tab already requested the fine location permission.
            val request = shadowOf(it.get()).lastRequestedPermission
            assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
            it.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            waitFor("Abrir permissões do app")
            it.pause().resume()
            idle()
            // After the denial, a pause and resume must not ask again: the last request is still
            // the same object.
            assertSame(request, shadowOf(it.get()).lastRequestedPermission)
            click("Abrir permissões do app")
            assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        }
    }

    @Test
    fun gpsFollowsTheProviderFixesAndSatellites() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        // With the provider off, the tab shows OFF; turning it on shows SEARCHING until a fix
        // arrives.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        openLab("GPS").use {
            waitFor(GpsSignal.OFF.label)
            location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            waitFor(GpsSignal.SEARCHING.label)
            location.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // An accuracy of 4.6 is shown rounded as "5 m".
                accuracy = 4.6f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            waitFor(GpsSignal.FIXED.label)
            assertTrue("5 m" in allTexts())
            location.simulateGnssStatus(GnssStatus.Builder().apply {
                (1..5).forEach { addSatellite(GnssStatus.CONSTELLATION_GPS, it, 30f, 45f, 90f, true, true, it <= 3, false, 0f, false, 0f) }
            }.build())
            waitFor("3 de 5")
            save("laboratory-gps.png")
            // 10 500 ms with no newer fix and the tab must go back to SEARCHING.
            idle(10_500)
            waitFor(GpsSignal.SEARCHING.label)
        }
    }
}
