/*
 * Coordinates an in-car agent's pairing, its connected runtime loop and the phone, profile and
 * device management that depend on it, publishing everything as one immutable AgentUiModel through
 * a StateFlow. Public actions check the current model, launch on a main-thread scope, run network
 * calls on the IO dispatcher and write back copies of the model. On start, initialize resumes a
 * stored vehicle id, resumes an unexpired pending pairing with polling, or probes the backend.
 * runRuntime, held by a mutex, loops: it sets deviceSession, handles one command, collects
 * snapshots and publishes them, then waits for a wake signal or 30 seconds.
 */
package com.cydenia.vehicleconnect.agent

import android.content.Context
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * Created only through the companion's get, so the app shares one instance with one scope, state
 * flow and runtime lock.
 */
class AgentController private constructor(context: Context) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate puts every
     * read-copy-write of mutableState on the main thread, so two launches never interleave inside
     * a single copy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val api = AgentApi(BuildConfig.JCONNECT_API_BASE_URL)
    private val secureStore = SecureStore(appContext)
    internal val publicDataCollector = AndroidPublicDataCollector(appContext)
    private val androidCarCollector = AndroidCarPublicDataCollector(appContext)
    /**
     * Held for the whole of runRuntime, so a second runtime call waits until the first loop ends
     * or is cancelled.
     */
    private val runtimeLock = Mutex()
    /**
     * CONFLATED with trySend: any number of wakes sent while the loop is busy collapse into one,
     * and the sender never suspends.
     */
    internal val runtimeWake = Channel<Unit>(Channel.CONFLATED)

    private val mutableState = MutableStateFlow(AgentUiModel())
    /**
     * Written only by runRuntime: set on each successful round, cleared on failure and on exit.
     * Every call below that needs a session returns early while it is null.
     */
    private var deviceSession: DeviceSession? = null
    private var pollJob: Job? = null
    val models: StateFlow<AgentUiModel> = mutableState.asStateFlow()
    /**
     * Read/write view of the same flow value for other classes in this module.
     */
    internal var state: AgentUiModel
        get() = mutableState.value
        set(value) { mutableState.value = value }

    init {
        // Launched at construction, so callers may see the default model until the stored state
        // has been read.
        scope.launch { initialize() }
    }

    /**
     * Ignored while busy, while a vehicle id is already known (confirmed or pending claim), or
     * while a backend check is running.
     */
    fun generatePairing() {
        val current = mutableState.value
        if (current.busy || current.vehicleId != null ||
            current.agentState.connection == ConnectionState.CONNECTING
        ) {
            return
        }
        scope.launch {
            // ACTIVATING and busy are set before the network call, so a second tap hits the busy
            // guard.
            mutableState.value = mutableState.value.copy(
                pairingState = AgentPairingUiState(phase = AgentPairingPhase.ACTIVATING),
                busy = true,
                statusMessage = null
            )
            runCatching {
                withContext(Dispatchers.IO) { GeneratePairingCall(this@AgentController).invoke() }
            }.onSuccess { pairing ->
                persistPairing(pairing)
                // The pairing was persisted just before this, so a process restart resumes
                // PENDING_CLAIM. Setting vehicleId here also blocks generatePairing until the
                // pairing expires or fails.
                mutableState.value = mutableState.value.copy(
                    pairingState = AgentPairingUiState(
                        phase = AgentPairingPhase.PENDING_CLAIM,
                        expiresAtEpochMillis = pairing.expiresAt.toEpochMilli()
                    ),
                    pairing = pairing,
                    busy = false,
                    vehicleId = pairing.invitation.vehicleId
                )
                startPolling(pairing)
            }.onFailure(::showFailure)
        }
    }

    /**
     * Adds another phone to an already online vehicle, so it needs a live deviceSession. It is
     * never persisted, and a failure only sets errorMessage without touching pairingState.
     */
    fun generateAdditionalPairing() {
        val current = mutableState.value
        if (current.busy || current.pairing != null) return
        val session = deviceSession
        if (session == null) {
            mutableState.value = mutableState.value.copy(
                errorMessage = "A central precisa estar online para adicionar um celular."
            )
            return
        }
        scope.launch {
            mutableState.value = mutableState.value.copy(busy = true, errorMessage = null)
            runCatching {
                withContext(Dispatchers.IO) { api.createAdditionalPairing(session) }
            }.onSuccess { pairing ->
                mutableState.value = mutableState.value.copy(
                    pairingState = AgentPairingUiState(
                        phase = AgentPairingPhase.PENDING_CLAIM,
                        expiresAtEpochMillis = pairing.expiresAt.toEpochMilli()
                    ),
                    pairing = pairing,
                    busy = false,
                    additionalPairing = true
                )
                // additionalPairing decides how confirmPairing and finishExpiredPairing finish
                // this pairing.
                startPolling(pairing)
            }.onFailure { error ->
                mutableState.value = mutableState.value.copy(
                    busy = false,
                    errorMessage = error.friendlyMessage()
                )
            }
        }
    }

    /**
     * Runs only when the pairing state, evaluated at the current time, allows confirmation. The
     * additionalPairing flag is captured before the launch because the model can change while the
     * call runs.
     */
    fun confirmPairing() {
        val current = mutableState.value
        if (current.busy || !current.pairingState.at(System.currentTimeMillis()).canConfirm()) return
        val pairing = current.pairing ?: return
        val additionalPairing = current.additionalPairing
        scope.launch {
            mutableState.value = mutableState.value.copy(busy = true, statusMessage = null)
            runCatching {
                withContext(Dispatchers.IO) { api.confirm(pairing) }
            }.onSuccess { vehicleId ->
                secureStore.put(KEY_VEHICLE_ID, vehicleId)
                // The vehicle id is stored before the pending pairing is removed, and initialize
                // checks the vehicle id first, so a restart between the two steps still comes up
                // confirmed.
                secureStore.remove(KEY_PENDING_PAIRING)
                pollJob?.cancel()
                mutableState.value = mutableState.value.copy(
                    pairingState = AgentPairingUiState(phase = AgentPairingPhase.CONFIRMED),
                    pairing = null,
                    busy = false,
                    vehicleId = vehicleId,
                    additionalPairing = false
                )
                // An additional phone leaves the runtime as it is and only reloads the device
                // list. A first pairing starts the runtime service.
                if (additionalPairing) {
                    refreshDevices()
                } else {
                    AgentRuntimeService.start(appContext)
                }
            }.onFailure(::showFailure)
        }
    }

    /**
     * Once paired, it starts the service and wakes an offline loop so the 30 second wait is cut
     * short. When unpaired and idle, it re-probes the backend instead.
     */
    fun retryConnection() {
        val current = mutableState.value
        if (current.pairingState.phase == AgentPairingPhase.CONFIRMED || current.additionalPairing) {
            AgentRuntimeService.start(appContext)
            if (mutableState.value.agentState.connection == ConnectionState.OFFLINE) {
                runtimeWake.trySend(Unit)
            }
        } else if (current.pairing == null &&
            !current.busy &&
            current.agentState.connection != ConnectionState.CONNECTING
        ) {
            scope.launch { checkBackend() }
        }
    }

    /**
     * Trimmed before sending, so surrounding spaces never reach the server.
     */
    fun createProfile(name: String) {
        updateProfiles { api.createProfile(it, name.trim()) }
    }

    /**
     * The choice is stored and shown at once, then overwritten by whatever active profile the
     * server returns in updateProfiles.
     */
    fun activateProfile(profileId: String) {
        secureStore.put(KEY_ACTIVE_PROFILE_ID, profileId)
        mutableState.value = mutableState.value.copy(activeProfileId = profileId)
        updateProfiles { api.activateProfile(it, profileId) }
    }

    /**
     * Returns null with no session or with an expired one. A result is dropped if the session
     * changed to another vehicle during the call, and exceptions from the API reach the caller.
     */
    suspend fun discoveryStatus(): DiscoveryRemoteStatus? {
        val session = deviceSession ?: return null
        if (!session.expiresAt.isAfter(Instant.now())) return null
        return withContext(Dispatchers.IO) { api.discoveryStatus(session) }
            .takeIf { deviceSession?.vehicleId == session.vehicleId }
    }

    /**
     * Same session and vehicle checks as discoveryStatus.
     */
    suspend fun discoveryTicket(): DiscoveryTicket? {
        val session = deviceSession ?: return null
        if (!session.expiresAt.isAfter(Instant.now())) return null
        return withContext(Dispatchers.IO) { api.discoveryTicket(session) }
            .takeIf { deviceSession?.vehicleId == session.vehicleId }
    }

    private var detailsJob: Job? = null
    /**
     * Only one details run at a time; each run also asks for a device refresh. Profiles and then
     * presentation are fetched in sequence, and a failure of either is ignored.
     */
    fun refreshDetails() {
        val session = deviceSession ?: return
        if (detailsJob?.isActive == true) return
        refreshDevices()
        detailsJob = scope.launch {
            runCatching { withContext(Dispatchers.IO) { api.profiles(session) } }
                .onSuccess { profiles ->
                    // Keep the locally chosen profile while it still exists on the server.
                    val persisted = secureStore.get(KEY_ACTIVE_PROFILE_ID)
                        ?.takeIf { id -> profiles.profiles.any { it.profileId == id } }
                        ?: profiles.activeProfileId
                    // Example: the server has p1 active and profiles p1 and p2, with p2 stored
                    // locally; p2 is kept, stored, shown and then activated on the server. If p2
                    // had been deleted, p1 would be used instead.
                    secureStore.put(KEY_ACTIVE_PROFILE_ID, persisted)
                    mutableState.value = mutableState.value.copy(
                        profiles = profiles.profiles,
                        activeProfileId = persisted
                    )
                    // The result of this activation is ignored; the next details refresh
                    // reconciles again.
                    if (persisted != profiles.activeProfileId) {
                        runCatching {
                            withContext(Dispatchers.IO) {
                                api.activateProfile(session, persisted)
                            }
                        }
                    }
                }
            // Fetched even when the profile request failed.
            runCatching { withContext(Dispatchers.IO) { api.presentation(session) } }
                .onSuccess {
                    mutableState.value = mutableState.value.copy(vehiclePresentation = it)
                }
        }
    }

    /**
     * Skipped while a load is running, so a call made during one (for example after revokeDevice)
     * does nothing.
     */
    fun refreshDevices() {
        if (mutableState.value.devicesLoading) return
        val session = deviceSession ?: return
        scope.launch {
            mutableState.value = mutableState.value.copy(devicesLoading = true, errorMessage = null)
            runCatching {
                withContext(Dispatchers.IO) { api.devices(session) }
            }.onSuccess { devices ->
                mutableState.value = mutableState.value.copy(
                    devices = devices,
                    devicesLoading = false,
                    errorMessage = null
                )
            }.onFailure { error ->
                mutableState.value = mutableState.value.copy(
                    devicesLoading = false,
                    errorMessage = error.friendlyMessage()
                )
            }
        }
    }

    /**
     * On success the device is removed from the local list at once, then the list is reloaded from
     * the server.
     */
    fun revokeDevice(deviceId: String) {
        val session = deviceSession ?: return
        scope.launch {
            mutableState.value = mutableState.value.copy(busy = true, errorMessage = null)
            runCatching {
                withContext(Dispatchers.IO) { api.revokeDevice(session, deviceId) }
            }.onSuccess {
                val remaining = mutableState.value.devices.filterNot {
                    it.deviceId == deviceId
                }
                mutableState.value = mutableState.value.copy(busy = false, devices = remaining)
                refreshDevices()
            }.onFailure { error ->
                mutableState.value = mutableState.value.copy(
                    busy = false,
                    errorMessage = error.friendlyMessage()
                )
            }
        }
    }

    /**
     * The server's response is authoritative: its active profile replaces both the stored and the
     * displayed choice.
     */
    private fun updateProfiles(request: (DeviceSession) -> AgentDriverProfiles) {
        val session = deviceSession ?: return
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { request(session) } }
                .onSuccess { profiles ->
                    secureStore.put(KEY_ACTIVE_PROFILE_ID, profiles.activeProfileId)
                    mutableState.value = mutableState.value.copy(
                        profiles = profiles.profiles,
                        activeProfileId = profiles.activeProfileId
                    )
                }
                .onFailure { error ->
                    mutableState.value = mutableState.value.copy(errorMessage = error.friendlyMessage())
                }
        }
    }

    private suspend fun initialize() {
        val initial = withContext(Dispatchers.IO) { InitializeCall(this@AgentController).invoke() }
        // An androidSnapshot already set by a runtime round that ran before this point is kept
        // rather than replaced.
        mutableState.value = mutableState.value.copy(
            fingerprint = initial.first,
            androidSnapshot = mutableState.value.androidSnapshot ?: initial.second,
            activeProfileId = secureStore.get(KEY_ACTIVE_PROFILE_ID)
        )
        // A stored vehicle id wins: no pending pairing or backend probe follows, and the
        // connection state is left to the runtime.
        val storedVehicleId = secureStore.get(KEY_VEHICLE_ID)
        if (storedVehicleId != null) {
            mutableState.value = mutableState.value.copy(
                pairingState = AgentPairingUiState(phase = AgentPairingPhase.CONFIRMED),
                vehicleId = storedVehicleId
            )
            return
        }
        // An expired pending pairing is treated as absent, and its stored copy is removed a few
        // lines below.
        val pendingPairing = restorePairing()?.takeIf { it.expiresAt.isAfter(Instant.now()) }
        if (pendingPairing != null) {
            mutableState.value = mutableState.value.copy(
                pairingState = AgentPairingUiState(
                    phase = AgentPairingPhase.PENDING_CLAIM,
                    expiresAtEpochMillis = pendingPairing.expiresAt.toEpochMilli()
                ),
                pairing = pendingPairing,
                vehicleId = pendingPairing.invitation.vehicleId
            )
            startPolling(pendingPairing)
            return
        }
        secureStore.remove(KEY_PENDING_PAIRING)
        checkBackend()
    }

    /**
     * Any exception from the health call counts as unavailable, giving OFFLINE and BACKEND_OFFLINE
     * with a status text.
     */
    private suspend fun checkBackend() {
        mutableState.value = mutableState.value.copy(
            agentState = AgentState(ConnectionState.CONNECTING)
        )
        val available = runCatching { withContext(Dispatchers.IO) { api.health() } }.getOrDefault(false)
        mutableState.value = mutableState.value.copy(
            agentState = AgentState(
                if (available) ConnectionState.NOT_CONFIGURED
                else ConnectionState.OFFLINE
            ),
            pairingState = AgentPairingUiState(
                if (available) AgentPairingPhase.READY_FOR_ACTIVATION
                else AgentPairingPhase.BACKEND_OFFLINE
            ),
            statusMessage = if (available) null else
                "Servidor JConnect indisponível. Verifique a Internet."
        )
    }

    /**
     * Cancels the previous poller, so at most one pairing is polled at a time.
     */
    private fun startPolling(pairing: AgentPairing) {
        pollJob?.cancel()
        pollJob = scope.launch { pollPairing(pairing) }
    }

    /**
     * An expired additional invite returns to CONFIRMED and keeps the vehicle. An expired first
     * invite drops the stored pairing and the vehicle id, which lets generatePairing run again.
     */
    internal fun finishExpiredPairing() {
        if (mutableState.value.additionalPairing) {
            mutableState.value = mutableState.value.copy(
                pairingState = AgentPairingUiState(phase = AgentPairingPhase.CONFIRMED),
                pairing = null,
                errorMessage = "O convite expirou. Gere um novo QR Code.",
                additionalPairing = false
            )
        } else {
            secureStore.remove(KEY_PENDING_PAIRING)
            mutableState.value = mutableState.value.copy(
                pairingState = AgentPairingUiState(phase = AgentPairingPhase.EXPIRED),
                pairing = null,
                statusMessage = "O convite expirou. Gere um novo QR Code.",
                vehicleId = null
            )
        }
    }

    /**
     * Loops until its coroutine is cancelled; callers should run it in a cancellable job.
     */
    suspend fun runRuntime(vehicleId: String) = runtimeLock.withLock {
        mutableState.value = mutableState.value.copy(
            agentState = mutableState.value.agentState.copy(connection = ConnectionState.CONNECTING),
            statusMessage = null
        )
        // Holders passed to resolveRuntime so it can reuse the session and configuration across
        // rounds; the outer catch empties them.
        val cachedSession = Ref.ObjectRef<DeviceSession?>()
        val cachedConfig = Ref.ObjectRef<AgentConfiguration?>()
        // These throttle stamps live only for this call, so a restarted runtime publishes
        // telemetry and static data on its first round.
        var lastStaticPublishAt: Instant? = null
        var lastTelemetryPublishAt: Instant? = null
        try {
            while (currentCoroutineContext().isActive) {
            try {
                val (session, config, observedAt) = withContext(Dispatchers.IO) {
                    // The session is renewed shortly before it expires, and the configuration is
                    // refetched at its expiresAt; a failure clears both.
                    resolveRuntime(vehicleId, cachedSession, cachedConfig)
                }
                // Published for the profile, device and discovery calls, which read it from the
                // main thread.
                deviceSession = session
                mutableState.value = mutableState.value.copy(
                    agentState = AgentState(
                        connection = ConnectionState.ONLINE,
                        lastConnectedAtEpochMillis = observedAt.toEpochMilli()
                    ),
                    statusMessage = null,
                    androidCarPublicReadsEnabled = config.androidCarPublicReadsEnabled,
                    oemBinderReadsEnabled = config.oemBinderReadsEnabled
                )
                // Details are only fetched while something collects models.
                if (mutableState.subscriptionCount.value > 0) refreshDetails()
                // A failing command round does not take the agent offline.
                runCatching {
                    // runCatching would also swallow cancellation, so it is rethrown below to let
                    // the loop stop.
                    withContext(Dispatchers.IO) {
                        api.nextCommand(session)?.let { command ->
                            AgentCommandProcessor.evaluate(command, Instant.now())
                                ?.let { execution -> api.completeCommand(session, command, execution) }
                        }
                    }
                }.onFailure { if (it is CancellationException) throw it }
                try {
                    // The car and OEM snapshots are null when the configuration disables them, and
                    // they are stored as null too.
                    val (snapshot, carSnapshot, oemSnapshot) = withContext(Dispatchers.IO) {
                        Triple(
                            publicDataCollector.collect(observedAt),
                            if (config.androidCarPublicReadsEnabled) {
                                androidCarCollector.collect(observedAt)
                            } else null,
                            if (config.oemBinderReadsEnabled) {
                                OemIntegrationRuntime.collect(
                                    appContext,
                                    observedAt,
                                    config.oemPollIntervalSeconds
                                )
                            } else null
                        )
                    }
                    mutableState.value = mutableState.value.copy(
                        androidSnapshot = snapshot,
                        carSnapshot = carSnapshot,
                        oemSnapshot = oemSnapshot
                    )
                    // Telemetry is throttled; static vehicle data is sent at most once a day.
                    val telemetryDue = lastTelemetryPublishAt
                        ?.plusSeconds(config.telemetryIntervalSeconds.toLong())
                        ?.isAfter(observedAt) != true
                    // Example: interval 60 s, last publish 10:00:00, observedAt 10:00:30: 10:01:00
                    // is after observedAt, so nothing is sent. At 10:01:00 or later, or with no
                    // previous publish, it is sent.
                    if (telemetryDue) {
                        // Same test with 86400 seconds: static data goes with the first telemetry,
                        // then with the first telemetry at least a day later.
                        val includeStatic = lastStaticPublishAt?.plusSeconds(STATIC_TELEMETRY_INTERVAL_SECONDS)
                            ?.isAfter(observedAt) != true
                        withContext(Dispatchers.IO) {
                            // Capabilities are sent on every telemetry round, just before the
                            // telemetry itself.
                            api.publishCapabilities(session, snapshot, carSnapshot, oemSnapshot)
                            api.publishTelemetry(
                                session,
                                snapshot,
                                carSnapshot,
                                oemSnapshot,
                                includeStatic
                            )
                        }
                        // Stamps move only after both calls succeed, so a failed publish is
                        // retried on the next round.
                        if (includeStatic) lastStaticPublishAt = observedAt
                        lastTelemetryPublishAt = observedAt
                    }
                } catch (error: Throwable) {
                    if (error is CancellationException) throw error
                    // A read or publish failure keeps the agent ONLINE and only sets a status
                    // text.
                    mutableState.value = mutableState.value.copy(
                        statusMessage =
                            "Online, mas as leituras JConnect não sincronizaram: " +
                                error.friendlyMessage()
                    )
                }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                // A session or configuration failure empties both caches, so the next round
                // resolves them again.
                cachedSession.element = null
                cachedConfig.element = null
                deviceSession = null
                mutableState.value = mutableState.value.copy(
                    agentState = mutableState.value.agentState.copy(
                        connection = ConnectionState.OFFLINE
                    ),
                    statusMessage = error.friendlyMessage()
                )
            }
                // Returns after 30 seconds (null) or as soon as retryConnection sends a wake.
                withTimeoutOrNull(30_000L) {
                    runtimeWake.receive()
                }
            }
        } finally {
            // Runs on cancellation too, so callers never see a stale session or an ONLINE state
            // after the loop ends.
            deviceSession = null
            mutableState.value = mutableState.value.copy(
                agentState = mutableState.value.agentState.copy(connection = ConnectionState.OFFLINE)
            )
        }
    }

    /**
     * Instant.toString writes ISO-8601, which is what Instant.parse in restorePairing reads back.
     */
    private fun persistPairing(pairing: AgentPairing) {
        secureStore.put(
            KEY_PENDING_PAIRING,
            JSONObject()
                .put("pairingId", pairing.invitation.pairingId)
                .put("vehicleId", pairing.invitation.vehicleId)
                .put("secret", pairing.invitation.secret)
                .put("confirmationToken", pairing.confirmationToken)
                .put("expiresAt", pairing.expiresAt.toString())
                .toString()
        )
    }

    /**
     * A missing field or an unparsable value gives null, after which initialize removes the stored
     * entry.
     */
    private fun restorePairing(): AgentPairing? {
        val encoded = secureStore.get(KEY_PENDING_PAIRING) ?: return null
        return runCatching {
            val json = JSONObject(encoded)
            AgentPairing(
                invitation = PairingInvitation(
                    pairingId = json.getString("pairingId"),
                    vehicleId = json.getString("vehicleId"),
                    secret = json.getString("secret")
                ),
                confirmationToken = json.getString("confirmationToken"),
                expiresAt = Instant.parse(json.getString("expiresAt"))
            )
        }.getOrNull()
    }

    /**
     * Before a pairing exists, the screen returns to READY_FOR_ACTIVATION; during PENDING_CLAIM
     * the phase is kept so the user can retry confirming.
     */
    private fun showFailure(error: Throwable) {
        mutableState.value = mutableState.value.copy(
            pairingState = if (mutableState.value.pairing == null) {
                AgentPairingUiState(phase = AgentPairingPhase.READY_FOR_ACTIVATION)
            } else {
                mutableState.value.pairingState
            },
            busy = false,
            statusMessage = error.friendlyMessage()
        )
    }

    /**
     * The member extension below has the same JVM signature, so this wrapper gets a distinct name.
     */
    @JvmName("friendlyMessageOf")
    internal fun friendlyMessage(error: Throwable): String = error.friendlyMessage()

    /**
     * Known ApiFailure codes map to fixed Portuguese texts, other ApiFailure codes show their own
     * message, and any other error gets a generic server message.
     */
    internal fun Throwable.friendlyMessage(): String {
        return when (this) {
            is ApiFailure -> when (code) {
                "development_enrollment_disabled" ->
                    "O pareamento simples está desativado neste ambiente."
                "invalid_bootstrap_credential" ->
                    "Código de ativação inválido, expirado ou já utilizado."
                "pairing_expired" -> "O convite expirou."
                "rate_limit_exceeded" -> "Muitas tentativas. Aguarde alguns minutos."
                else -> message
            }
            else -> "Não foi possível falar com o servidor JConnect."
        }
    }

    companion object {
        private const val KEY_VEHICLE_ID = "vehicle_id"
        private const val KEY_ACTIVE_PROFILE_ID = "active_profile_id"
        private const val KEY_PENDING_PAIRING = "pending_pairing"
        /**
         * 24 × 60 × 60 = 86400 seconds.
         */
        private const val STATIC_TELEMETRY_INTERVAL_SECONDS = 24 * 60 * 60L

        private var instance: AgentController? = null

        /**
         * The instance is created on first use. Only the application context is kept, through the
         * constructor.
         */
        fun get(context: Context): AgentController {
            return instance ?: AgentController(context).also { instance = it }
        }
    }
}
