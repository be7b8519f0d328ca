/*
 * Adapts Android services to LabPlatform. Journal state and event recording go to LabJournal, the
 * gear comes from AgentController's model stream, and camera inventory and capture go to
 * LabCamera. GPS status and the external DVR app are handled here. watchGps merges location fixes,
 * satellite counts and provider enablement into LabGps snapshots sent to a callback, and returns a
 * function that stops them. openDvr tries the DVR package's live-view activity, then its launcher,
 * and reports a CameraCode with the elapsed time.
 */
package com.cydenia.vehicleconnect.agent.lab

import android.Manifest
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.core.content.ContextCompat

import com.cydenia.vehicleconnect.agent.AgentController
import com.cydenia.vehicleconnect.agent.AgentUiModel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class AndroidLabPlatform private constructor(private val context: Application) : LabPlatform {
    private val journal = LabJournal.get(context)
    private val camera = LabCamera(context.getSystemService(CameraManager::class.java))
    /**
     * A getter, so each access asks AgentController.get again instead of keeping one controller
     * reference.
     */
    private val models: StateFlow<AgentUiModel>
        get() = AgentController.get(context).models
    override val history = journal.history
    override val recording = journal.recording
    override val storageError = journal.storageError
    override val gearChanges: Flow<LabGear>
        get() = models.map { it.labGear() }.distinctUntilChanged()
    override fun gear() = models.value.labGear()
    override fun prepare(at: Long) = journal.prepare(at)
    override fun record(event: LabEvent) = journal.record(event)
    override fun hasPermission(permission: String) = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    override fun watchGps(update: (LabGps) -> Unit): () -> Unit {
        val manager = context.getSystemService(LocationManager::class.java)
        // Without fine location permission it returns a no-op closer and never calls update, so
        // the caller receives no GPS state at all.
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) return {}
        if (manager == null || LocationManager.GPS_PROVIDER !in manager.allProviders) {
            update(LabGps(GpsSignal.OFF, error = "Provedor GPS indisponível."))
            return {}
        }
        // enabled, state, listening and lastFix are shared by publish and the callbacks below,
        // which are registered on the main looper and the main executor.
        var enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        var state = LabGps(signal = if (enabled) GpsSignal.SEARCHING else GpsSignal.OFF)
        var listening = true
        var lastFix: Long? = null
        val handler = Handler(Looper.getMainLooper())
        fun publish() {
            // Once close clears listening, late callbacks or a pending refresh publish nothing.
            if (!listening) return
            val ageMs = lastFix?.let { SystemClock.elapsedRealtime() - it }
            // A fix counts as current for ten seconds after it arrived.
            state = state.copy(signal = when {
                !enabled -> GpsSignal.OFF
                // Example: a fix at elapsed 50_000 ms gives FIXED when published at 58_000 (age
                // 8_000), but SEARCHING at 60_001 (age 10_001). A negative age also falls to
                // SEARCHING.
                ageMs != null && ageMs in 0..10_000 -> GpsSignal.FIXED
                else -> GpsSignal.SEARCHING
            })
            update(state)
        }
        val refresh = Runnable { publish() }
        val gnss = object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(satellites: GnssStatus) {
                if (!enabled) return
                // Every reported satellite counts as visible, and only those used in the fix count
                // as used. For example, 12 reported with 7 in the fix gives used=7 and visible=12.
                var used = 0; var visible = 0
                for (index in 0 until satellites.satelliteCount) {
                    visible++; if (satellites.usedInFix(index)) used++
                }
                state = state.copy(used = used, visible = visible); publish()
            }
            override fun onStopped() {
                // Clearing lastFix makes the next publish fall to SEARCHING, or OFF if the
                // provider is disabled.
                lastFix = null; state = state.copy(used = null, visible = null); publish()
            }
        }
        val locations = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                if (!enabled) return
                // Converted to milliseconds on the elapsed-realtime clock so publish can compare
                // it with SystemClock.elapsedRealtime. location.time is a different clock and is
                // only stored as fixedAt.
                lastFix = location.elapsedRealtimeNanos / 1_000_000
                state = state.copy(
                    accuracy = if (location.hasAccuracy()) location.accuracy else null,
                    fixedAt = location.time
                )
                publish()
                // Re-evaluate just after the fix would expire if no new location arrives.
                handler.removeCallbacks(refresh)
                // 10_001 is one past the 10_000 window, so the delayed publish sees an expired fix
                // and downgrades to SEARCHING. Removing first keeps at most one refresh pending.
                handler.postDelayed(refresh, 10_001)
            }
            override fun onProviderEnabled(provider: String) {
                // Re-enabling restores no fix. The signal stays SEARCHING until a new location
                // arrives.
                enabled = true; publish()
            }
            override fun onProviderDisabled(provider: String) {
                enabled = false; lastFix = null; state = state.copy(used = null, visible = null); publish()
            }
        }
        fun close() {
            listening = false
            handler.removeCallbacks(refresh)
            // Each removal is wrapped separately so one failure does not skip the other. This
            // matters because close also runs after a failed registration.
            runCatching { manager.unregisterGnssStatusCallback(gnss) }
            runCatching { manager.removeUpdates(locations) }
        }
        try {
            // Emits the initial SEARCHING or OFF state before any registration happens.
            publish()
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000, 0f, locations, Looper.getMainLooper())
            // A false result only adds an error to the state. Location updates stay active.
            if (!manager.registerGnssStatusCallback(ContextCompat.getMainExecutor(context), gnss)) {
                state = state.copy(error = "Contagem de satélites indisponível."); publish()
            }
        } catch (_: SecurityException) {
            // On failure the caller gets a fresh OFF state with an error, replacing whatever was
            // published before.
            close(); update(LabGps(GpsSignal.OFF, error = "GPS bloqueado pelo sistema."))
        } catch (_: RuntimeException) {
            close(); update(LabGps(GpsSignal.OFF, error = "GPS indisponível."))
        }
        // The caller must invoke the returned function to stop updates and drop pending refreshes.
        return ::close
    }
    /**
     * GET_ACTIVITIES fills in the activity list that openDvr searches. An uninstalled package
     * yields null.
     */
    private fun dvrInfo(): PackageInfo? = try {
        context.packageManager.getPackageInfo(DVR_PACKAGE, PackageManager.GET_ACTIVITIES)
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }
    override fun inventory() = try {
        camera.inventory(dvrInstalled = dvrInfo() != null)
    } catch (_: SecurityException) {
        // If building the inventory throws SecurityException, it is rebuilt with the DVR treated
        // as absent and flagged CAMERA_DISABLED.
        camera.inventory(dvrInstalled = false).copy(error = CameraCode.CAMERA_DISABLED)
    }
    override fun capture(id: String, guard: () -> CameraCode?, result: (LabMediaResult) -> Unit) = camera.capture(id, guard, result)
    /**
     * The parameter shadows the application context. Activities start from the caller's context,
     * while dvrInfo still uses the application one.
     */
    override fun openDvr(context: Context): LabMediaResult {
        val started = SystemClock.elapsedRealtime()
        fun launch(intent: Intent) = try {
            context.startActivity(intent); CameraCode.OK
        } catch (_: SecurityException) {
            CameraCode.CAMERA_DISABLED
        } catch (_: ActivityNotFoundException) {
            CameraCode.DVR_NOT_FOUND
        }
        val code = try {
            val packageManager = context.packageManager
            val info = dvrInfo()
            val liveView = info?.activities?.firstOrNull {
                // Matches on the simple class name and accepts only enabled, exported activities.
                // The intent is kept only if resolveActivity finds a target for it.
                it.name.substringAfterLast('.') == "LiveViewActivity" && it.enabled && it.exported
            }?.let { activity ->
                Intent().setComponent(ComponentName(DVR_PACKAGE, activity.name))
                    .takeIf { packageManager.resolveActivity(it, 0) != null }
            }
            val launcher = packageManager.getLaunchIntentForPackage(DVR_PACKAGE)
            if (liveView == null && launcher == null) {
                // With neither intent available, an uninstalled package gives DVR_NOT_FOUND, and
                // an installed one with nothing launchable gives CAMERA_DISABLED.
                if (info == null) CameraCode.DVR_NOT_FOUND else CameraCode.CAMERA_DISABLED
            } else {
                val primary = liveView ?: requireNotNull(launcher)
                // Falls back to the plain launcher when the live view cannot be started.
                try {
                    context.startActivity(primary); CameraCode.OK
                } catch (_: SecurityException) {
                    // The retry applies only when the live view failed and a launcher exists. If
                    // the launcher itself was primary, nothing else is tried.
                    if (liveView != null && launcher != null) launch(launcher) else CameraCode.CAMERA_DISABLED
                } catch (_: ActivityNotFoundException) {
                    if (liveView != null && launcher != null) launch(launcher) else CameraCode.DVR_NOT_FOUND
                }
            }
        } catch (_: SecurityException) {
            // These outer catches cover failures from the package lookups and
            // getLaunchIntentForPackage.
            CameraCode.CAMERA_DISABLED
        } catch (_: ActivityNotFoundException) {
            CameraCode.DVR_NOT_FOUND
        }
        // Success is derived from the code. The duration spans the lookups and every launch
        // attempt.
        return LabMediaResult(code, code == CameraCode.OK, durationMs = SystemClock.elapsedRealtime() - started)
    }

    companion object {
        const val DVR_PACKAGE = "com.skyworthauto.dvrchery"
        private var instance: AndroidLabPlatform? = null
        /**
         * Synchronized so concurrent first calls create a single instance. Only the first caller's
         * application context is kept.
         */
        @Synchronized fun get(context: Context): AndroidLabPlatform =
            instance ?: AndroidLabPlatform(context.applicationContext as Application).also { instance = it }
    }
}
