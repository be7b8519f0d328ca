package com.cydenia.vehicleconnect.agent

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.AndroidUiFrameClock
import com.cydenia.vehicleconnect.agent.lab.AndroidLabPlatform
import com.cydenia.vehicleconnect.agent.lab.LabJournal
import com.cydenia.vehicleconnect.agent.stubs.AndroidKeyStoreStub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import org.robolectric.TestLifecycleApplication
import java.lang.reflect.Method
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Application used by every Robolectric test (robolectric.properties: application=...).
 * It registers the AndroidKeyStore stand-in (stubs/) that DeviceIdentity needs.
 *
 * Compose keeps one AndroidUiDispatcher.Main per class loader, but Robolectric reuses the class
 * loader (sandbox) across tests and wipes the main looper's queue + Choreographer between them.
 * A test that ends with a frame or trampoline callback pending leaves the dispatcher's
 * "scheduled" flags set forever, so later tests in the same sandbox never recompose
 * (robolectric#7055, #9043). Re-arm it before each test.
 */
class TestAgentApplication : Application(), TestLifecycleApplication {
    override fun onCreate() {
        super.onCreate()
        AndroidKeyStoreStub.install()
    }

    override fun beforeTest(method: Method?) {
        resetComposeMainDispatcher()
        restartProcess()
    }
    override fun prepareTest(test: Any?) {}
    override fun afterTest(method: Method?) {}

    companion object {
        /**
         * Drops the app's process-wide singletons, as a new process would: Robolectric keeps them
         * (and the Application they hold) from test to test. The old controller's loops stop.
         */
        fun restartProcess() {
            fun field(c: Class<*>, n: String) = c.getDeclaredField(n).apply { isAccessible = true }
            val controller = field(AgentController::class.java, "instance")
            (controller.get(null) as AgentController?)?.let {
                (field(AgentController::class.java, "scope").get(it) as CoroutineScope).cancel()
            }
            controller.set(null, null)
            field(LabJournal::class.java, "instance").set(null, null)
            field(AndroidLabPlatform::class.java, "instance").set(null, null)
            val oem = OemIntegrationRuntime::class.java
            listOf("cached", "lastAttempt", "circuitOpenUntil").forEach { field(oem, it).set(null, null) }
            field(oem, "consecutiveFailures").setInt(null, 0)
        }

        fun resetComposeMainDispatcher() {
            val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            fun f(c: Class<*>, n: String) = c.getDeclaredField(n).apply { isAccessible = true }
            val type = AndroidUiDispatcher::class.java
            synchronized(f(type, "lock").get(d)!!) {
                val choreographer = Choreographer.getInstance()
                f(type, "choreographer").set(d, choreographer)
                f(AndroidUiFrameClock::class.java, "choreographer").set(d.frameClock, choreographer)
                if ((f(type, "handler").get(d) as Handler).looper != Looper.getMainLooper()) {
                    f(type, "handler").set(d, Handler.createAsync(Looper.getMainLooper()))
                }
                f(type, "scheduledTrampolineDispatch").setBoolean(d, false)
                f(type, "scheduledFrameDispatch").setBoolean(d, false)
            }
            d.dispatch(EmptyCoroutineContext, Runnable {}) // re-posts; runs what the last test left queued
        }
    }
}
