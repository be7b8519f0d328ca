/*
 * Connects the vehicle agent to its backend over HTTP with JSON bodies. It covers pairing a head
 * unit, opening a device session, and then fetching configuration, profiles and commands and
 * publishing capabilities and telemetry. Every call ends in request, which opens a fresh
 * HttpURLConnection, sends an optional body, parses the reply as a JSONObject and throws
 * ApiFailure on any non-2xx status. Calls tied to a DeviceSession go through signedRequest, which
 * adds a session authorization header, a timestamp, a nonce and a DeviceIdentity signature. The
 * expected order is pairing, then confirm, then establishSession, and then the signed calls using
 * the session it returns.
 */
package com.cydenia.vehicleconnect.agent

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * baseUrl is concatenated directly with each path, and every path starts with '/', so a trailing
 * slash here would produce a double slash in each URL.
 */
class AgentApi(private val baseUrl: String = "https://api.agent-backend.example") {
    /**
     * Only a 2xx reply whose status field is exactly "ok" gives true. An error status throws
     * ApiFailure instead of returning false.
     */
    fun health(): Boolean = request("GET", "/health").optString("status") == "ok"

    /**
     * Sends no Authorization header but otherwise builds the same body and parses the reply the
     * same way as createPairing.
     */
    fun createSimplePairing(vehicleLabel: String): AgentPairing =
        createPairingRequest("/v1/development/pairings", vehicleLabel)

    /** Creates a pairing authorized with a Bootstrap grant. */
    fun createPairing(grant: String, vehicleLabel: String): AgentPairing =
        createPairingRequest("/v1/pairings", vehicleLabel, "Bootstrap $grant")

    /**
     * Posts the device's public key and label. The reply's qrPayload becomes the invitation
     * secret, and localConfirmationToken is kept for confirm. A missing field makes getString
     * throw, and a malformed expiresAt makes Instant.parse throw, so no partial AgentPairing is
     * returned.
     */
    private fun createPairingRequest(
        path: String,
        vehicleLabel: String,
        authorization: String? = null,
    ): AgentPairing {
        val response = request(
            "POST",
            path,
            JSONObject()
                .put("agentPublicKey", DeviceIdentity.publicKeyBase64())
                .put("vehicleLabel", vehicleLabel)
                .toString(),
            authorization = authorization,
        )
        return AgentPairing(
            invitation = PairingInvitation(
                pairingId = response.getString("pairingId"),
                vehicleId = response.getString("vehicleId"),
                secret = response.getString("qrPayload"),
            ),
            confirmationToken = response.getString("localConfirmationToken"),
            expiresAt = Instant.parse(response.getString("expiresAt")),
        )
    }

    /**
     * optString yields an empty string for an absent key, so ifBlank turns a missing or blank
     * requestingDeviceName into null rather than "".
     */
    fun pairingStatus(pairingId: String): PairingStatusResult {
        val response = request("GET", "/v1/pairings/$pairingId")
        return PairingStatusResult(
            status = response.getString("status"),
            requestingDeviceName = response.optString("requestingDeviceName").ifBlank { null },
            expiresAt = Instant.parse(response.getString("expiresAt")),
        )
    }

    /**
     * Proves local possession of the pairing by echoing the token from createPairingRequest. The
     * returned vehicleId is what establishSession needs. This call is not signed, since no session
     * exists yet.
     */
    fun confirm(pairing: AgentPairing): String {
        val response = request(
            "POST",
            "/v1/pairings/${pairing.invitation.pairingId}/confirm",
            JSONObject().put("localConfirmationToken", pairing.confirmationToken).toString(),
        )
        return response.getString("vehicleId")
    }

    /**
     * Opens a session in two round trips. The first asks for a challenge for this key and vehicle,
     * and the second returns the challengeId with a signature over a canonical text built from
     * that challenge. Neither call carries an Authorization header.
     */
    fun establishSession(vehicleId: String): DeviceSession {
        val challenge = request(
            "POST",
            "/v1/sessions/challenges",
            JSONObject()
                .put("deviceType", "HEAD_UNIT")
                .put("keyId", DeviceIdentity.keyId())
                .put("vehicleId", vehicleId)
                .toString(),
        )
        // The nonce itself is never signed; only its SHA-256 hex digest enters the canonical text.
        val nonce = challenge.getString("nonce")
        val nonceHash = sha256Hex(nonce)
        // challengeId, keyId and expiresAt are used as the exact strings received, not reparsed,
        // so the signed bytes match the server's own values. The five lines are joined with "\n"
        // and have no trailing newline.
        val canonical = listOf(
            "vehicle-connect-session-v1",
            challenge.getString("challengeId"),
            nonceHash,
            challenge.getString("keyId"),
            challenge.getString("expiresAt"),
        ).joinToString("\n")
        // The second request carries only the challengeId and signature. Any mismatch surfaces as
        // ApiFailure from request.
        val session = request(
            "POST",
            "/v1/sessions",
            JSONObject()
                .put("challengeId", challenge.getString("challengeId"))
                .put("signature", DeviceIdentity.sign(canonical))
                .toString(),
        )
        return DeviceSession(
            sessionId = session.getString("sessionId"),
            accessToken = session.getString("accessToken"),
            vehicleId = session.getString("vehicleId"),
            deviceId = session.getString("deviceId"),
            expiresAt = Instant.parse(session.getString("expiresAt")),
        )
    }

    /**
     * The timestamp is taken before the request and returned, so the caller records the time that
     * was reported, not the time the reply arrived. A failed post throws and returns nothing.
     */
    fun heartbeat(session: DeviceSession): Instant {
        val observedAt = Instant.now()
        val body = JSONObject()
            .put("vehicleId", session.vehicleId)
            .put("sessionId", session.sessionId)
            .put("agentVersion", BuildConfig.VERSION_NAME)
            .put("observedAt", observedAt.toString())
            .toString()
        signedRequest("POST", "/v1/agents/heartbeat", body, session)
        return observedAt
    }

    /**
     * optJSONObject returns null for an absent or non-object entry, and the safe-call chain then
     * yields a null Instant instead of throwing.
     */
    fun discoveryStatus(session: DeviceSession): DiscoveryRemoteStatus {
        val response = signedRequest("GET", "/v1/agents/discovery/status", "", session)
        val lastInventory = response.optJSONObject("lastInventory")
        val lastRecording = response.optJSONObject("lastRecording")
        return DiscoveryRemoteStatus(
            // One still running has no completion time yet and reads as null.
            inventory = lastInventory?.optString("completedAt")?.takeIf(String::isNotBlank)?.let(Instant::parse),
            recording = lastRecording?.optString("completedAt")?.takeIf(String::isNotBlank)?.let(Instant::parse),
        )
    }

    /**
     * The reply is checked before use. A malformed vehicleId makes UUID.fromString throw, and the
     * round trip through UUID normalises it to canonical lowercase form before the comparison with
     * the session. A failed require throws IllegalArgumentException with no message.
     */
    fun discoveryTicket(session: DeviceSession): DiscoveryTicket {
        val response = signedRequest("POST", "/v1/agents/discovery/tickets", "", session)
        val ticket = response.getString("ticket")
        val expiresAt = Instant.parse(response.getString("expiresAt"))
        val vehicleId = UUID.fromString(response.getString("vehicleId")).toString()
        // All three conditions must hold: the ticket is exactly 43 characters from the URL-safe
        // Base64 alphabet, it has not yet expired by local clock, and it names this session's
        // vehicle.
        require(
            Regex("[A-Za-z0-9_-]{43}").matches(ticket) &&
                expiresAt.isAfter(Instant.now()) &&
                vehicleId == session.vehicleId,
        )
        return DiscoveryTicket(ticket, expiresAt, vehicleId)
    }

    /**
     * A 404 reply is not treated as an error. It yields built-in defaults: both read paths off,
     * 60-second intervals, and an expiry 300 seconds from now. Every other ApiFailure is rethrown.
     */
    fun configuration(session: DeviceSession): AgentConfiguration {
        val response = try {
            signedRequest("GET", "/v1/agents/config", "", session)
        } catch (failure: ApiFailure) {
            if (failure.status != HttpURLConnection.HTTP_NOT_FOUND) throw failure
            // This return leaves the whole function from inside the catch block, so the parsing
            // below runs only for a 2xx reply.
            return AgentConfiguration(
                androidCarPublicReadsEnabled = false,
                oemBinderReadsEnabled = false,
                telemetryIntervalSeconds = 60,
                oemPollIntervalSeconds = 60,
                expiresAt = Instant.now().plusSeconds(300),
            )
        }
        // telemetryIntervalSeconds is required and clamped to 30..900, so 10 becomes 30 and 1200
        // becomes 900. The OEM interval defaults to 60 when absent and is clamped to 60..900.
        return AgentConfiguration(
            androidCarPublicReadsEnabled = response.getBoolean("androidCarPublicReadsEnabled"),
            oemBinderReadsEnabled = response.optBoolean("oemBinderReadsEnabled", false),
            telemetryIntervalSeconds = response.getInt("telemetryIntervalSeconds").coerceIn(30, 900),
            oemPollIntervalSeconds = response.optInt("oemPollIntervalSeconds", 60).coerceIn(60, 900),
            expiresAt = Instant.parse(response.getString("expiresAt")),
        )
    }

    /**
     * Fetches the driver profiles and the active profile id. Parsing is shared with the create and
     * activate calls through toDriverProfiles.
     */
    fun profiles(session: DeviceSession): AgentDriverProfiles =
        signedRequest("GET", "/v1/agents/profiles", "", session).toDriverProfiles()

    fun presentation(session: DeviceSession): AgentVehiclePresentation {
        val value = signedRequest("GET", "/v1/agents/vehicle-presentation", "", session)
        return AgentVehiclePresentation(
            displayName = value.getString("displayName"),
            make = value.getString("make"),
            model = value.getString("model"),
            variant = value.getString("variant"),
            color = value.getString("color"),
            assetKey = value.getString("assetKey"),
        )
    }

    /**
     * Only the name comes from the caller; colour, theme, startup screen and density are fixed
     * starting values. The reply is the full updated profile list, not just the new profile.
     */
    fun createProfile(session: DeviceSession, name: String): AgentDriverProfiles {
        val body = JSONObject()
            .put("name", name)
            .put("color", "green")
            .put("theme", "auto")
            .put("startupScreen", "home")
            .put("dashboardDensity", "essential")
            .toString()
        return signedRequest("POST", "/v1/agents/profiles", body, session).toDriverProfiles()
    }

    /**
     * Uses PUT with only the profileId. The returned list carries the new activeProfileId.
     */
    fun activateProfile(session: DeviceSession, profileId: String): AgentDriverProfiles {
        val body = JSONObject().put("profileId", profileId).toString()
        return signedRequest("PUT", "/v1/agents/active-profile", body, session).toDriverProfiles()
    }

    /**
     * Unlike createPairingRequest, this is signed with the current session, and the vehicle comes
     * from the session. No public key is sent, but the reply is parsed into the same AgentPairing
     * shape.
     */
    fun createAdditionalPairing(session: DeviceSession): AgentPairing {
        val response = signedRequest(
            "POST",
            "/v1/vehicles/${session.vehicleId}/pairings",
            "",
            session,
        )
        return AgentPairing(
            invitation = PairingInvitation(
                pairingId = response.getString("pairingId"),
                vehicleId = response.getString("vehicleId"),
                secret = response.getString("qrPayload"),
            ),
            confirmationToken = response.getString("localConfirmationToken"),
            expiresAt = Instant.parse(response.getString("expiresAt")),
        )
    }

    /**
     * A single malformed entry throws and discards the whole list. An absent or blank lastSeenAt
     * becomes null.
     */
    fun devices(session: DeviceSession): List<AgentVehicleDevice> {
        val response = signedRequest("GET", "/v1/vehicles/${session.vehicleId}/devices", "", session)
        val values = response.getJSONArray("devices")
        return buildList {
            for (index in 0 until values.length()) {
                val value = values.getJSONObject(index)
                add(
                    AgentVehicleDevice(
                        deviceId = value.getString("deviceId"),
                        displayName = value.getString("displayName"),
                        pairedAt = Instant.parse(value.getString("pairedAt")),
                        lastSeenAt = value.optString("lastSeenAt")
                            .takeIf(String::isNotBlank)
                            ?.let(Instant::parse),
                    ),
                )
            }
        }
    }

    /**
     * Returns false when the reply lacks the revoked field. Error statuses throw ApiFailure
     * instead of returning false.
     */
    fun revokeDevice(session: DeviceSession, deviceId: String): Boolean {
        val response = signedRequest(
            "DELETE",
            "/v1/vehicles/${session.vehicleId}/devices/$deviceId",
            "",
            session,
        )
        return response.optBoolean("revoked", false)
    }

    /**
     * request returns an empty JSONObject for a blank 2xx body, for example a 204 reply. Here that
     * empty object means no pending command.
     */
    fun nextCommand(session: DeviceSession): AgentCommand? {
        val response = signedRequest("GET", "/v1/agents/commands/next", "", session)
        if (response.length() == 0) return null
        return AgentCommand(
            commandId = response.getString("commandId"),
            capability = response.getString("capability"),
            expiresAt = Instant.parse(response.getString("expiresAt")),
        )
    }

    /**
     * Posts outcome, resultCode and observation time to the command's own result path. The reply
     * body is ignored.
     */
    fun completeCommand(
        session: DeviceSession,
        command: AgentCommand,
        execution: AgentCommandExecution,
    ) {
        val body = JSONObject()
            .put("outcome", execution.outcome)
            .put("resultCode", execution.resultCode)
            .put("observedAt", execution.observedAt.toString())
            .toString()
        signedRequest("POST", "/v1/agents/commands/${command.commandId}/result", body, session)
    }

    /**
     * Always sends the two SDK capabilities first. Then comes one entry per distinct vehicle
     * capability name, so three fields under one capability give one entry. Last come all OEM
     * capabilities, whatever their state.
     */
    fun publishCapabilities(
        session: DeviceSession,
        snapshot: AndroidPublicSnapshot,
        vehicleSnapshot: AndroidCarPublicSnapshot?,
        oemSnapshot: OemIntegrationSnapshot?,
    ) {
        val capabilities = JSONArray()
            .put(capability("android.system.info", snapshot))
            .put(capability("android.network.status", snapshot))
        vehicleSnapshot?.fields
            ?.map(AndroidCarPublicField::capability)
            ?.distinct()
            ?.forEach { name ->
                capabilities.put(vehicleCapability(name, vehicleSnapshot))
            }
        oemSnapshot?.capabilities?.forEach { capability ->
            capabilities.put(oemCapability(capability, oemSnapshot.sampledAt))
        }
        val body = JSONObject()
            .put("vehicleId", session.vehicleId)
            .put("capabilities", capabilities)
            .toString()
        signedRequest("POST", "/v1/agents/capabilities", body, session)
    }

    /**
     * Each call sends four SDK samples. Vehicle and OEM fields marked static are sent only when
     * includeStatic is true. OEM fields are also dropped unless their capability is reported as
     * available.
     */
    fun publishTelemetry(
        session: DeviceSession,
        snapshot: AndroidPublicSnapshot,
        vehicleSnapshot: AndroidCarPublicSnapshot?,
        oemSnapshot: OemIntegrationSnapshot?,
        includeStatic: Boolean,
    ) {
        val samples = mutableListOf<JSONObject>()
        // Rarely changing OS values are fresh for 86_400 seconds (one day) and stale after
        // 2_592_000 seconds (30 days). Network values use 60 and 180 seconds.
        samples += sample("android.os.api_level", snapshot.apiLevel, "api", "android.system.info", snapshot, 86_400, 2_592_000)
        samples += sample("android.os.release", snapshot.release, null, "android.system.info", snapshot, 86_400, 2_592_000)
        samples += sample("android.network.connected", snapshot.connected, null, "android.network.status", snapshot, 60, 180)
        samples += sample("android.network.transport", snapshot.transport, null, "android.network.status", snapshot, 60, 180)
        vehicleSnapshot?.fields
            ?.filter { includeStatic || !it.static }
            ?.forEach { field ->
                samples += sample(
                    field = field.field,
                    value = field.value,
                    unit = field.unit,
                    capability = field.capability,
                    sampledAt = vehicleSnapshot.sampledAt,
                    source = "android_car",
                    quality = "unknown",
                    freshness = if (field.static) 86_400 else 60,
                    stale = if (field.static) 2_592_000 else 180,
                )
            }
        // Collects the names of OEM capabilities in state "available". orEmpty gives an empty set
        // when there is no snapshot, which filters out every OEM field.
        val availableOemCapabilities = oemSnapshot?.capabilities
            ?.filter { it.state == "available" }
            ?.mapTo(linkedSetOf(), OemCapability::name)
            .orEmpty()
        oemSnapshot?.fields
            ?.filter { it.capability in availableOemCapabilities && (includeStatic || !it.static) }
            ?.forEach { field ->
                samples += sample(
                    field = field.field,
                    value = field.value,
                    unit = null,
                    capability = field.capability,
                    sampledAt = oemSnapshot.sampledAt,
                    source = field.source,
                    quality = if (field.source == "android_sdk") "valid" else "unknown",
                    freshness = if (field.static) 86_400 else 60,
                    stale = if (field.static) 2_592_000 else 300,
                )
            }
        // Samples are posted in batches of at most MAX_TELEMETRY_BATCH.
        samples.chunked(MAX_TELEMETRY_BATCH).forEach { chunk ->
            val body = JSONObject()
                .put("vehicleId", session.vehicleId)
                .put("samples", JSONArray(chunk))
                .toString()
            // Each chunk is a separate signed request, each with its own nonce. For example, 4 SDK
            // samples plus 30 vehicle fields make 34 samples, posted as chunks of 16, 16 and 2. If
            // a post throws, earlier chunks are already sent and later ones are not.
            signedRequest("POST", "/v1/agents/telemetry", body, session)
        }
    }

    /**
     * An SDK capability expires 86_400 seconds after the snapshot time, and firmware records the
     * Android API level.
     */
    private fun capability(name: String, snapshot: AndroidPublicSnapshot): JSONObject =
        JSONObject()
            .put("name", name)
            .put("state", "available")
            .put("source", "android_sdk")
            .put("adapterVersion", BuildConfig.VERSION_NAME)
            .put("riskClass", "R0")
            .put("readable", true)
            .put("commandable", false)
            .put("detectedAt", snapshot.sampledAt.toString())
            .put("expiresAt", snapshot.sampledAt.plusSeconds(86_400).toString())
            .put("firmware", "Android API ${snapshot.apiLevel}")
            .put("schemaVersion", "1.0")

    /**
     * Expires 180 seconds after sampling, which matches the stale window of dynamic vehicle
     * samples. Unlike the SDK entry, it has no firmware key.
     */
    private fun vehicleCapability(name: String, snapshot: AndroidCarPublicSnapshot): JSONObject =
        JSONObject()
            .put("name", name)
            .put("state", "available")
            .put("source", "android_car")
            .put("adapterVersion", BuildConfig.VERSION_NAME)
            .put("riskClass", "R0")
            .put("readable", true)
            .put("commandable", false)
            .put("detectedAt", snapshot.sampledAt.toString())
            .put("expiresAt", snapshot.sampledAt.plusSeconds(180).toString())
            .put("schemaVersion", "1.0")

    /**
     * Expiry depends on the source: 300 seconds for "oem" and 86_400 otherwise. A null firmware or
     * reason is written as JSON null, so the key is still present.
     */
    private fun oemCapability(item: OemCapability, sampledAt: Instant): JSONObject =
        JSONObject()
            .put("name", item.name)
            .put("state", item.state)
            .put("source", item.source)
            .put("adapterVersion", BuildConfig.VERSION_NAME)
            .put("riskClass", item.riskClass)
            .put("readable", true)
            .put("commandable", false)
            .put("detectedAt", sampledAt.toString())
            .put(
                "expiresAt",
                sampledAt.plusSeconds(if (item.source == "oem") 300 else 86_400).toString(),
            )
            .put("firmware", item.firmware ?: JSONObject.NULL)
            .put("reason", item.reason ?: JSONObject.NULL)
            .put("schemaVersion", "1.0")

    /**
     * Fixes the source to android_sdk and the quality to valid, and takes the time from the public
     * snapshot.
     */
    private fun sample(
        field: String,
        value: Any?,
        unit: String?,
        capability: String,
        snapshot: AndroidPublicSnapshot,
        freshness: Int,
        stale: Int,
    ): JSONObject = sample(
        field = field,
        value = value,
        unit = unit,
        capability = capability,
        sampledAt = snapshot.sampledAt,
        source = "android_sdk",
        quality = "valid",
        freshness = freshness,
        stale = stale,
    )

    /**
     * Each call draws a new random sampleId, so the same field sent twice gives two distinct
     * samples. A null unit is written as JSON null. A null value goes through org.json put, which
     * removes the key instead of storing null.
     */
    private fun sample(
        field: String,
        value: Any?,
        unit: String?,
        capability: String,
        sampledAt: Instant,
        source: String,
        quality: String,
        freshness: Int,
        stale: Int,
    ): JSONObject = JSONObject()
        .put("sampleId", UUID.randomUUID().toString())
        .put("field", field)
        .put("value", value)
        .put("unit", unit ?: JSONObject.NULL)
        .put("sampledAt", sampledAt.toString())
        .put("source", source)
        .put("quality", quality)
        .put(
            "freshnessPolicy",
            JSONObject()
                .put("freshForSeconds", freshness)
                .put("staleAfterSeconds", stale),
        )
        .put("capability", capability)
        .put("schemaVersion", "1.0")

    /**
     * Signs a seven-line canonical text: a fixed tag, session id, upper-cased method, path without
     * baseUrl, SHA-256 of the body, timestamp and nonce. GET calls pass "" and so sign the hash of
     * the empty string.
     */
    private fun signedRequest(
        method: String,
        path: String,
        body: String,
        session: DeviceSession,
    ): JSONObject {
        // Instant.toString gives an ISO-8601 UTC time. The same string goes into both the
        // signature and the X-VC-Timestamp header.
        val timestamp = Instant.now().toString()
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters with no padding.
        val nonce = randomToken(24)
        val canonical = listOf(
            "vehicle-connect-request-v1",
            session.sessionId,
            method.uppercase(Locale.ROOT),
            path,
            sha256Hex(body),
            timestamp,
            nonce,
        ).joinToString("\n")
        return request(
            method,
            path,
            body.takeIf(String::isNotEmpty),
            authorization = "DeviceSession ${session.sessionId}.${session.accessToken}",
            headers = mapOf(
                "X-VC-Timestamp" to timestamp,
                "X-VC-Nonce" to nonce,
                "X-VC-Signature" to DeviceIdentity.sign(canonical),
            ),
        )
    }

    /**
     * Performs one blocking HTTP exchange per call. It allows 5 seconds to connect and 12 seconds
     * to read. The reply body is parsed as a JSON object even on error statuses.
     */
    private fun request(
        method: String,
        path: String,
        body: String? = null,
        authorization: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject {
        // Fails with IllegalArgumentException before any connection when the path is not absolute.
        require(path.startsWith('/'))
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = method
                connectTimeout = 5_000
                readTimeout = 12_000
                // Redirects are not followed, so a 3xx reply falls into the non-2xx branch and
                // throws ApiFailure.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "JConnect-Agent/${BuildConfig.VERSION_NAME}")
                if (authorization != null) setRequestProperty("Authorization", authorization)
                // Extra headers are set after Authorization, so a header with the same name here
                // would replace it.
                headers.forEach(this::setRequestProperty)
                if (body != null) {
                    val bytes = body.toByteArray(Charsets.UTF_8)
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // The length is declared up front, so the body is streamed instead of
                    // buffered, and the byte count uses UTF-8 rather than the character count.
                    setFixedLengthStreamingMode(bytes.size)
                    outputStream.use { it.write(bytes) }
                }
            }
            // Reading responseCode completes the request and blocks until the status line arrives
            // or the read timeout expires.
            val status = connection.responseCode
            // errorStream can be null when the server sends no body. The safe-call chain then
            // yields empty text and an empty JSONObject.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A non-empty body that is not a JSON object throws JSONException, even on an error
            // status, so ApiFailure is not raised in that case.
            val json = if (text.isNotBlank()) JSONObject(text) else JSONObject()
            if (status !in 200..299) {
                // Takes code and message from the error body when present, and otherwise uses
                // generic fallbacks that include the status.
                val error = json.optString("code", "http_error")
                val message = json.optString("message", "Falha HTTP $status.")
                throw ApiFailure(status, error, message)
            }
            return json
        } finally {
            // Runs on success, failure and return alike, so no connection is left open after a
            // call.
            connection.disconnect()
        }
    }

    /**
     * A new SecureRandom is created on each call, and its bytes are encoded URL-safe with padding
     * stripped.
     */
    private fun randomToken(size: Int): String {
        val bytes = ByteArray(size)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * Gives 64 lowercase hex characters. "%02x" keeps leading zeros, so byte 0x0a becomes "0a".
     */
    private fun sha256Hex(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Requires profiles and activeProfileId on every reply. Any missing field throws, and no
     * partial profile list is returned.
     */
    private fun JSONObject.toDriverProfiles(): AgentDriverProfiles =
        AgentDriverProfiles(
            profiles = getJSONArray("profiles").let { values ->
                buildList {
                    for (index in 0 until values.length()) {
                        val value = values.getJSONObject(index)
                        add(
                            AgentDriverProfile(
                                profileId = value.getString("profileId"),
                                name = value.getString("name"),
                                theme = value.getString("theme"),
                                startupScreen = value.getString("startupScreen"),
                            ),
                        )
                    }
                }
            },
            activeProfileId = getString("activeProfileId"),
        )

    private companion object {
        // Upper bound on samples per telemetry POST.
        const val MAX_TELEMETRY_BATCH = 16
    }
}
