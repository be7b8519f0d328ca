/*
 * Robolectric tests of backend rules. They cover how AgentController turns failures into user
 * messages, how AgentApi clamps and defaults the vehicle configuration, how discovery tickets and
 * status are checked, and that an HTTP error without a body still raises ApiFailure. The
 * configuration test uses the backend from Backend.start(). The discovery test runs its own
 * loopback HttpServer, whose reply is swapped between calls.
 */
package com.cydenia.vehicleconnect.agent

import androidx.test.core.app.ApplicationProvider
import com.cydenia.vehicleconnect.agent.Backend.call
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentApiRulesTest {
    @Test
    fun failuresBecomeTheOwnersMessages() {
        val controller = AgentController.get(ApplicationProvider.getApplicationContext())
        // Every failure has status 400 and the same server text, so only the code selects the
        // message; an unknown code falls through to the server's own text.
        fun message(code: String) = controller.friendlyMessage(ApiFailure(400, code, "texto do servidor"))
        assertEquals("O pareamento simples está desativado neste ambiente.", message("development_enrollment_disabled"))
        assertEquals("Código de ativação inválido, expirado ou já utilizado.", message("invalid_bootstrap_credential"))
        assertEquals("O convite expirou.", message("pairing_expired"))
        assertEquals("Muitas tentativas. Aguarde alguns minutos.", message("rate_limit_exceeded"))
        assertEquals("texto do servidor", message("anything_else"))
        // An exception that is not an ApiFailure, here an IOException, maps to the generic
        // connection message.
        assertEquals("Não foi possível falar com o servidor JConnect.", controller.friendlyMessage(java.io.IOException("reset")))
    }

    @Test
    fun configurationIsClampedAndFallsBackOn404() {
        val backend = Backend.start()
        try {
            val api = AgentApi(BuildConfig.JCONNECT_API_BASE_URL)
            val session = Backend.session(api)
            val configPath = "/stub/vehicles/${session.vehicleId}/config"
            val expiresAt = Instant.now().plusSeconds(600).toString()

            // Intervals of 10 and 5 seconds come back as 30 and 60, so each interval has its own
            // lower bound.
            call("PUT", configPath, JSONObject().put("androidCarPublicReadsEnabled", true).put("telemetryIntervalSeconds", 10)
                .put("oemPollIntervalSeconds", 5).put("expiresAt", expiresAt))
            api.configuration(session).let {
                assertTrue(it.androidCarPublicReadsEnabled)
                // oemBinderReadsEnabled was not sent and reads as false.
                assertFalse(it.oemBinderReadsEnabled)
                assertEquals(30, it.telemetryIntervalSeconds)
                assertEquals(60, it.oemPollIntervalSeconds)
                assertEquals(Instant.parse(expiresAt), it.expiresAt)
            }
            call("PUT", configPath, JSONObject().put("androidCarPublicReadsEnabled", false).put("telemetryIntervalSeconds", 3600)
                .put("oemPollIntervalSeconds", 3600).put("expiresAt", expiresAt))
            // 3600 seconds for both intervals is clamped down to 900.
            assertEquals(900 to 900, api.configuration(session).let { it.telemetryIntervalSeconds to it.oemPollIntervalSeconds })

            call("PUT", configPath, JSONObject().put("missing", true))
            api.configuration(session).let {
                // With none of the fields sent, the defaults are both reads off and 60 seconds for
                // each interval; only the expiry is taken from the result itself.
                assertEquals(AgentConfiguration(false, false, 60, 60, it.expiresAt), it)
                // The default expiry is about five minutes ahead; the 295..300 range allows for
                // the time spent in the call.
                assertTrue(Duration.between(Instant.now(), it.expiresAt).seconds in 295..300)
            }
            // A configuration without its required fields is not taken as a default.
            call("PUT", configPath, JSONObject().put("oemBinderReadsEnabled", true))
            assertThrows(org.json.JSONException::class.java) { api.configuration(session) }
        } finally {
            backend.stop()
        }
    }

    @Test
    fun discoveryAnswersAreCheckedAndBodilessErrorsStillFail() {
        val vehicleId = UUID.randomUUID().toString()
        // The handler reads status and body from answer on each request, so the test changes the
        // reply by reassigning it before each call.
        var answer = 200 to ""
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4).apply {
            createContext("/") { exchange ->
                val bytes = answer.second.toByteArray()
                // An empty body is sent with length -1, which HttpServer takes as no response
                // body; this is how the bodiless 503 is produced.
                exchange.sendResponseHeaders(answer.first, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
                exchange.close()
            }
            start()
        }
        try {
            val api = AgentApi("http://127.0.0.1:${server.address.port}")
            val session = DeviceSession("session", "token", vehicleId, "device", Instant.now().plusSeconds(600))
            fun ticket(value: String, expiresAt: Instant, vehicle: String) {
                answer = 200 to JSONObject().put("ticket", value).put("expiresAt", expiresAt.toString()).put("vehicleId", vehicle).toString()
            }
            // The accepted ticket has 43 characters (42 'A' and an underscore); dropping the last
            // character, or replacing it with '=', must be rejected.
            val good = "A".repeat(42) + "_"
            val later = Instant.now().plusSeconds(60)

            // The vehicle id is answered in upper case yet accepted, so the check against the
            // session's id ignores case.
            ticket(good, later, vehicleId.uppercase())
            assertEquals(good, api.discoveryTicket(session).value)
            ticket(good.dropLast(1), later, vehicleId)
            assertThrows(IllegalArgumentException::class.java) { api.discoveryTicket(session) }
            ticket(good.dropLast(1) + "=", later, vehicleId)
            assertThrows(IllegalArgumentException::class.java) { api.discoveryTicket(session) }
            // An expiry one second in the past is rejected, and so is a ticket for another vehicle
            // id.
            ticket(good, Instant.now().minusSeconds(1), vehicleId)
            assertThrows(IllegalArgumentException::class.java) { api.discoveryTicket(session) }
            ticket(good, later, UUID.randomUUID().toString())
            assertThrows(IllegalArgumentException::class.java) { api.discoveryTicket(session) }

            // An inventory still running has no completion time yet.
            answer = 200 to """{"lastInventory":{},"lastRecording":{"completedAt":"2026-12-14T08:30:00Z"}}"""
            // The empty lastInventory object gives a null time, while the recording's completedAt
            // is parsed into an Instant.
            assertEquals(DiscoveryRemoteStatus(null, Instant.parse("2026-12-14T08:30:00Z")), api.discoveryStatus(session))

            answer = 503 to ""
            val failure = assertThrows(ApiFailure::class.java) { api.health() }
            // With no body to read, the failure carries code "http_error" and a message built from
            // the status number.
            assertEquals(Triple(503, "http_error", "Falha HTTP 503."), Triple(failure.status, failure.code, failure.message))
        } finally {
            server.stop(0)
        }
    }
}
