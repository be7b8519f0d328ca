/*
 * End-to-end Robolectric flows of the agent against the backend from Backend.start(), on a large
 * landscape screen with native graphics so screens can be drawn and saved. Each test starts its
 * backend and then drives either MainActivity, through on-screen texts, or AgentController
 * directly. It polls with until or waitFor because the controller works asynchronously. After each
 * test the runtime service is destroyed, the backend is stopped and
 * TestAgentApplication.restartProcess is called, so state from one test does not carry into the
 * next.
 */
package com.cydenia.vehicleconnect.agent

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.cydenia.vehicleconnect.agent.Backend.call
import com.cydenia.vehicleconnect.agent.Backend.claim
import com.cydenia.vehicleconnect.agent.Backend.pairVehicle
import com.cydenia.vehicleconnect.agent.ComposeTestKit.allTexts
import com.cydenia.vehicleconnect.agent.ComposeTestKit.click
import com.cydenia.vehicleconnect.agent.Screens.save
import com.cydenia.vehicleconnect.agent.Screens.until
import com.cydenia.vehicleconnect.agent.Screens.waitFor
import com.cydenia.vehicleconnect.agent.stubs.JConnectBackend
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
class BackendFlowsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private var backend: JConnectBackend? = null
    private var service: ServiceController<AgentRuntimeService>? = null

    /**
     * Looked up on each call rather than stored, so after restartProcess the test reads whatever
     * get returns at that point.
     */
    private fun controller() = AgentController.get(app)
    private fun model() = controller().models.value

    private fun runtime(): AgentController {
        // Creating the service and delivering a start command (flags 0, start id 1) begins the
        // runtime, and the helper returns only once the controller reports ONLINE.
        service = Robolectric.buildService(AgentRuntimeService::class.java).create().startCommand(0, 1)
        until("online") { model().agentState.connection == ConnectionState.ONLINE }
        return controller()
    }

    /**
     * Queues a command with a 120-second lifetime for the vehicle and returns its id for later
     * status checks.
     */
    private fun command(vehicleId: String, capability: String) =
        call("POST", "/stub/vehicles/$vehicleId/commands", JSONObject().put("capability", capability).put("ttlSeconds", 120))
            .getString("commandId")

    @After
    fun stop() {
        service?.destroy()
        backend?.stop()
        TestAgentApplication.restartProcess()
    }

    @Test
    fun firstPairingFromTheStatusScreen() {
        backend = Backend.start()
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            // The button is inert while the backend check runs: wait for its outcome.
            waitFor("Aguardando pareamento")
            click("Gerar QR Code")
            waitFor("QR pronto para o proprietário")
            assertTrue("QR Code do convite" in allTexts())
            // Saves an image of the screen while the QR code is shown.
            save("pairing-qr.png")
            val invitation = model().pairing!!.invitation
            claim(controller(), "Pixel da Ana")
            waitFor("Solicitação de Pixel da Ana. Confira antes de autorizar.")
            // Drains every service start recorded so far, so the check after confirming sees only
            // the start that confirmation causes.
            while (shadowOf(app).nextStartedService != null) Unit
            click("Confirmar celular")
            waitFor("Celular pareado")
            // Confirming stores the invitation's vehicle id under "vehicle_id" and starts the
            // runtime service.
            assertEquals(invitation.vehicleId, SecureStore(app).get("vehicle_id"))
            assertEquals(AgentRuntimeService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        }
    }

    @Test
    fun aRestartRestoresThePendingInvitation() {
        backend = Backend.start()
        until("backend checked") { model().agentState.connection == ConnectionState.NOT_CONFIGURED }
        controller().generatePairing()
        until("invitation") { model().pairingState.phase == AgentPairingPhase.PENDING_CLAIM }
        val pairing = model().pairing
        // The restart happens while the invitation is still pending, so the invitation must come
        // back from storage.
        TestAgentApplication.restartProcess()
        // Restoration is asynchronous, so the test waits for a pairing to appear before comparing
        // it.
        until("restored") { model().pairing != null }
        assertEquals(pairing, model().pairing)
        assertEquals(AgentPairingPhase.PENDING_CLAIM, model().pairingState.phase)
        // Polling resumes: the phone's claim reaches the restored invitation.
        claim(controller(), "Pixel da Ana")
        until("claimed") { model().pairingState.requestingDeviceName == "Pixel da Ana" }
    }

    @Test
    fun anInvitationPastItsExpiryEndsExpired() {
        backend = Backend.start()
        // Invitations are set to last 2 seconds, and the wait below allows up to 10 seconds for
        // the phase to turn EXPIRED.
        call("PUT", "/stub/settings", JSONObject().put("pairingSeconds", 2))
        until("backend checked") { model().agentState.connection == ConnectionState.NOT_CONFIGURED }
        controller().generatePairing()
        until("expired", 10_000) { model().pairingState.phase == AgentPairingPhase.EXPIRED }
        assertEquals("O convite expirou. Gere um novo QR Code.", model().statusMessage)
        // Expiry leaves no vehicle id and removes the stored pending invitation.
        assertNull(model().vehicleId)
        assertNull(SecureStore(app).get("pending_pairing"))
    }

    @Test
    fun backendDownThenRetryIsReadyToPair() {
        // No backend runs yet, so the first check fails and the screen shows the unavailable
        // state.
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            waitFor("Backend indisponível")
            assertTrue("Servidor JConnect indisponível. Verifique a Internet." in allTexts())
            // The backend starts only after the failure, so the retry button must trigger a fresh
            // check that now succeeds.
            backend = Backend.start()
            click("Tentar novamente")
            waitFor("Aguardando pareamento")
            assertTrue("Pareie seu celular" in allTexts())
            assertFalse(allTexts().any { "indisponível" in it })
            assertEquals(ConnectionState.NOT_CONFIGURED, model().agentState.connection)
        }
    }

    @Test
    fun runtimeRoundAnswersCommandsPublishesAndRecovers() {
        backend = Backend.start()
        val vehicleId = pairVehicle(controller())
        // The ping is queued before the runtime starts and the horn while it runs, so both a
        // backlog and a new command are covered.
        val ping = command(vehicleId, "agent.ping")
        runtime()
        val horn = command(vehicleId, "vehicle.horn")
        until("both commands answered", 30_000) {
            // Each retry asks the controller for a new round instead of waiting for the regular
            // interval.
            controller().retryConnection()
            call("GET", "/stub/commands/$horn").getString("status") == "completed"
        }
        assertEquals("succeeded/agent_replied", call("GET", "/stub/commands/$ping").let { "${it["outcome"]}/${it["resultCode"]}" })
        // The ping succeeds with the agent's reply, while the horn, which the agent does not
        // support, fails as unsupported_command.
        assertEquals("failed/unsupported_command", call("GET", "/stub/commands/$horn").let { "${it["outcome"]}/${it["resultCode"]}" })
        val published = call("GET", "/stub/vehicles/$vehicleId/published")
        // The round must have published at least one heartbeat, the Android system info capability
        // and the API-level sample.
        assertTrue(published.getInt("heartbeats") >= 1)
        assertTrue(published.getJSONArray("capabilities").toString().contains("\"android.system.info\""))
        assertTrue(published.getJSONArray("samples").toString().contains("\"android.os.api_level\""))
        assertTrue(model().agentState.syncLabel().startsWith("Última sincronização: "))

        // Stopping the backend must lead to OFFLINE within 60 seconds, with the connection message
        // shown.
        backend!!.stop()
        until("offline", 60_000) { model().agentState.connection == ConnectionState.OFFLINE }
        assertEquals("Não foi possível falar com o servidor JConnect.", model().statusMessage)
        // The same backend listens again on the original port; after a retry the controller must
        // return to ONLINE and clear the message.
        backend!!.listen(Backend.port)
        controller().retryConnection()
        until("online again") { model().agentState.connection == ConnectionState.ONLINE }
        assertNull(model().statusMessage)
    }

    @Test
    fun phonesAreListedRevokedAndAdded() {
        backend = Backend.start()
        until("backend checked") { model().agentState.connection == ConnectionState.NOT_CONFIGURED }
        // With no paired vehicle, adding a phone is refused with an error message instead of
        // creating an invitation.
        controller().generateAdditionalPairing()
        assertEquals("A central precisa estar online para adicionar um celular.", model().errorMessage)

        pairVehicle(controller(), "Pixel da Ana")
        val controller = runtime()
        controller.refreshDevices()
        until("listed") { model().devices.map { it.displayName } == listOf("Pixel da Ana") }
        // Revoking the only device must leave an empty list with loading finished.
        controller.revokeDevice(model().devices.single().deviceId)
        until("revoked") { model().devices.isEmpty() && !model().devicesLoading }

        controller.generateAdditionalPairing()
        until("invitation") { model().additionalPairing && model().pairing != null }
        claim(controller, "iPhone do João")
        until("claimed") { model().pairingState.phase == AgentPairingPhase.AWAITING_LOCAL_CONFIRMATION }
        controller.confirmPairing()
        until("added") { model().devices.map { it.displayName } == listOf("iPhone do João") }
        // Once the added phone is confirmed, the additional-pairing flag is cleared.
        assertFalse(model().additionalPairing)
    }

    @Test
    fun profilesAndPresentationFollowTheBackend() {
        backend = Backend.start()
        val vehicleId = pairVehicle(controller())
        call(
            "PUT", "/stub/vehicles/$vehicleId/presentation",
            JSONObject().put("displayName", "Carro da Ana").put("make", "JAECOO").put("model", "J7")
                .put("variant", "SHS_PHEV").put("color", "WHITE").put("assetKey", "jaecoo_j7_shs_white"),
        )
        val controller = runtime()
        controller.refreshDetails()
        until("details") { model().vehiclePresentation.displayName == "Carro da Ana" && model().profiles.isNotEmpty() }
        assertEquals(listOf("Principal"), model().profiles.map { it.name })

        // The name is sent with surrounding spaces and must come back trimmed, as "Viagem".
        controller.createProfile("  Viagem ")
        until("created") { model().profiles.size == 2 }
        val trip = model().profiles.single { it.name == "Viagem" }.profileId
        controller.activateProfile(trip)
        // Waits for both the new active id and the unchanged count of two profiles.
        until("activated") { model().activeProfileId == trip && model().profiles.size == 2 }
        call("PUT", "/stub/vehicles/$vehicleId/presentation", JSONObject().put("displayName", "Carro da Ana 2").put("make", "JAECOO")
            .put("model", "J7").put("variant", "SHS_PHEV").put("color", "WHITE").put("assetKey", "jaecoo_j7_shs_white"))
        controller.refreshDetails()
        until("refreshed") { model().vehiclePresentation.displayName == "Carro da Ana 2" }
        // After a presentation refresh, the active profile is kept both in the model and under
        // "active_profile_id" in SecureStore.
        assertEquals(trip, model().activeProfileId)
        assertEquals(trip, SecureStore(app).get("active_profile_id"))
    }

    @Test
    fun aNewerReleaseIsOfferedAndOpened() {
        backend = Backend.start()
        val url = "http://127.0.0.1:${Backend.port}/install/agent-22.apk"
        // The release manifest announces a versionCode one above this build, so the startup check
        // shows the update card.
        call("PUT", "/stub/release", JSONObject().put("versionCode", BuildConfig.VERSION_CODE + 1).put("downloadUrl", url))
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            waitFor("Atualização disponível")
            click("Ajustes")
            click("Verificar atualização")
            // The explicit check opens a VIEW intent whose data must be the manifest's download
            // URL.
            until("download opened") { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
            assertEquals(url, shadowOf(app).nextStartedActivity.dataString)
        }
    }

    @Test
    fun anEqualReleaseIsNotAnUpdate() {
        backend = Backend.start()
        // An equal versionCode is not an update, because the comparison is strictly greater.
        call("PUT", "/stub/release", JSONObject().put("versionCode", BuildConfig.VERSION_CODE).put("downloadUrl", "http://127.0.0.1/x.apk"))
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            waitFor("Pareie seu celular")
            click("Ajustes")
            click("Verificar atualização")
            // Gives the update check time to finish: twenty rounds of idling the UI for 100 ms and
            // sleeping 25 ms.
            repeat(20) { ComposeTestKit.idle(100); Thread.sleep(25) }
            click("Status")
            assertFalse("Atualização disponível" in allTexts())
            // No activity was started, so no download was opened.
            assertNull(shadowOf(app).nextStartedActivity)
        }
    }
}
