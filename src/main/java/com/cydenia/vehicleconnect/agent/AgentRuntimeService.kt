/*
 * Runs the agent as a foreground service and keeps a lab journal of power and suspension events
 * alongside it. onCreate posts the ongoing notification, registers a receiver for screen and
 * shutdown broadcasts, records the start, turns journal recording on and starts a 30-second clock
 * sampler. onStartCommand reads the stored vehicle id, keeps the controller it obtains for the
 * sampler's ignition lookups and starts the runtime loop with it. onDestroy undoes this in order:
 * receiver off, recording off, scope cancelled.
 */
package com.cydenia.vehicleconnect.agent

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.cydenia.vehicleconnect.agent.lab.LabEvent
import com.cydenia.vehicleconnect.agent.lab.LabEventType
import com.cydenia.vehicleconnect.agent.lab.LabIgnition
import com.cydenia.vehicleconnect.agent.lab.LabJournal
import com.cydenia.vehicleconnect.agent.lab.PowerClocks
import com.cydenia.vehicleconnect.agent.lab.labIgnition
import com.cydenia.vehicleconnect.agent.lab.suspensionEvents
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service that runs the agent loop independently of any Activity.
 *
 * `START_STICKY` lets Android recreate the service, which then restarts the
 * loop from the vehicle id stored in [SecureStore].
 */
class AgentRuntimeService : Service() {
    // The runtime loop is owned by this service instance.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The loop is built on this same scope, which onDestroy cancels.
     */
    private val runtime = AgentRuntimeLoop(scope)
    /**
     * Lazy so the journal is first obtained in onCreate or the receiver, after the service's
     * Context is attached, not during construction.
     */
    private val journal by lazy { LabJournal.get(this) }
    /**
     * Stays null until onStartCommand finds a vehicle id, so until then the sampler reports
     * UNKNOWN ignition.
     */
    private var runtimeController: AgentController? = null

    // `goAsync` keeps the broadcast alive until the journal write completes.
    private val powerEvents = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Unmatched actions return before goAsync is called, so no pending result is left
            // unfinished.
            val type = when (intent.action) {
                Intent.ACTION_SHUTDOWN -> LabEventType.SHUTDOWN
                Intent.ACTION_SCREEN_OFF -> LabEventType.SCREEN_OFF
                Intent.ACTION_SCREEN_ON -> LabEventType.SCREEN_ON
                else -> return
            }
            val pending = goAsync()
            journal.record(
                LabEvent(type, System.currentTimeMillis())
            ) {
                pending.finish()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Conexão JConnect", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_vehicle_connect)
            .setContentTitle("JConnect ativo")
            .setContentText("Mantendo a conexão segura com este carro")
            .setOngoing(true)
            .build()
        // A service started with startForegroundService must call startForeground promptly, so
        // this happens before any other setup.
        startForeground(NOTIFICATION_ID, notification)
        val screenFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SHUTDOWN)
        }
        ContextCompat.registerReceiver(this, powerEvents, screenFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        journal.record(
            LabEvent(
                LabEventType.SERVICE_STARTED,
                System.currentTimeMillis(),
            ),
        )
        journal.setRecording(true)
        val power = getSystemService(PowerManager::class.java)
        // Samples the clocks every 30 s; gaps between samples reveal suspensions.
        scope.launch {
            var previous = clocks()
            while (isActive) {
                delay(30_000)
                val current = clocks()
                // Falls back to UNKNOWN when there is no controller yet or its models value is
                // null.
                val ignition = runtimeController?.models?.value
                    ?.labIgnition()
                    ?: LabIgnition.UNKNOWN
                val intervals = suspensionEvents(
                    previous,
                    current,
                    power.isInteractive,
                    ignition,
                )
                // A tick with no detected gap prunes the journal instead, so pruning runs at most
                // once per tick.
                if (intervals.isEmpty()) {
                    journal.prune()
                } else {
                    journal.record(*intervals.toTypedArray())
                }
                // Advancing the baseline every tick keeps each comparison to the latest 30 s
                // window.
                previous = current
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val vehicleId = SecureStore(applicationContext).get("vehicle_id")
        // Without a stored vehicle id the service stays in the foreground and keeps journaling,
        // but no runtime loop is started.
        if (vehicleId != null) {
            val controller = AgentController.get(applicationContext).also {
                runtimeController = it
            }
            runtime.start {
                controller.runRuntime(vehicleId)
            }
        }
        // A sticky restart delivers a null intent, which is harmless because the intent is never
        // read.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        unregisterReceiver(powerEvents)
        journal.setRecording(false)
        scope.cancel()
        super.onDestroy()
    }

    // Stop gracefully when the system's foreground-service time limit is reached.
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopSelf()
    }

    /**
     * Wall time, elapsedRealtime (which counts deep sleep) and uptimeMillis (which does not) are
     * sampled together; for example, a tick spanning 10 minutes of sleep advances elapsedRealtime
     * by about 630000 ms but uptime by only about 30000 ms.
     */
    private fun clocks() = PowerClocks(
        System.currentTimeMillis(),
        SystemClock.elapsedRealtime(),
        SystemClock.uptimeMillis(),
    )

    companion object {
        private const val CHANNEL = "jconnect_agent_runtime"
        private const val NOTIFICATION_ID = 70

        fun start(context: Context) {
            // The application context is passed to the start call, so the caller's own context is
            // not used to start the service.
            val appContext = context.applicationContext
            // Failures to start the service are ignored.
            runCatching {
                ContextCompat.startForegroundService(
                    appContext,
                    Intent(context, AgentRuntimeService::class.java),
                )
            }
        }
    }
}
