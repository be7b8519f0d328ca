package com.cydenia.vehicleconnect.agent

import com.cydenia.vehicleconnect.agent.Screens.until
import com.cydenia.vehicleconnect.agent.stubs.JConnectBackend
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONObject

/** The backend stand-in on the loopback port that BuildConfig points at, and the parts a phone plays. */
object Backend {
    val port: Int = URI(BuildConfig.JCONNECT_API_BASE_URL).port

    fun start(): JConnectBackend = JConnectBackend.start(port)

    fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val connection = URL(BuildConfig.JCONNECT_API_BASE_URL + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val stream = if (connection.responseCode < 300) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    /** The owner's phone scans the QR of the controller's invitation and asks to pair. */
    fun claim(controller: AgentController, deviceName: String) {
        val invitation = controller.models.value.pairing!!.invitation
        call("POST", "/stub/pairings/${invitation.pairingId}/claim", JSONObject().put("secret", invitation.secret).put("deviceName", deviceName))
    }

    /** A confirmed vehicle and a session for it, through AgentApi alone. */
    fun session(api: AgentApi): DeviceSession {
        val pairing = api.createSimplePairing("Central JConnect")
        call("POST", "/stub/pairings/${pairing.invitation.pairingId}/claim",
            JSONObject().put("secret", pairing.invitation.secret).put("deviceName", "Pixel"))
        return api.establishSession(api.confirm(pairing))
    }

    /** A first pairing, done as the app does it: generate, the phone claims, confirm here. */
    fun pairVehicle(controller: AgentController, deviceName: String = "Pixel da Ana"): String {
        until("backend checked") { controller.models.value.agentState.connection == ConnectionState.NOT_CONFIGURED }
        controller.generatePairing()
        until("invitation") { controller.models.value.pairingState.phase == AgentPairingPhase.PENDING_CLAIM }
        claim(controller, deviceName)
        until("claimed") { controller.models.value.pairingState.phase == AgentPairingPhase.AWAITING_LOCAL_CONFIRMATION }
        controller.confirmPairing()
        until("confirmed") { controller.models.value.pairingState.phase == AgentPairingPhase.CONFIRMED }
        return controller.models.value.vehicleId!!
    }
}
