/*
 * Entry activity: it records an app-start event, starts the runtime service, runs an update check
 * that does not open anything, and then hosts the whole Compose UI. The UI reads AgentController's
 * model flow and keeps navigation, the laboratory tab and the diagnostics toggle in remembered
 * state. Every user action goes on as a controller method or as an intent opened through open().
 * updateAvailable is Compose state written by checkForUpdate, so the status screen redraws when
 * the manifest answer arrives.
 */
package com.cydenia.vehicleconnect.agent

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.cydenia.vehicleconnect.agent.lab.AndroidLabPlatform
import com.cydenia.vehicleconnect.agent.lab.LabEvent
import com.cydenia.vehicleconnect.agent.lab.LabEventType
import com.cydenia.vehicleconnect.agent.lab.LabJournal
import com.cydenia.vehicleconnect.agent.lab.LabTab
import com.cydenia.vehicleconnect.agent.theme.CentralColors
import com.cydenia.vehicleconnect.agent.theme.CentralTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The launcher screen: status and pairing, phones, settings and the laboratory. The runtime
 * service is started here too; it stays idle until a vehicle id is stored.
 */
class MainActivity : ComponentActivity() {
    /** Null until the release manifest has been read (or when updates are disabled). */
    private var updateAvailable by mutableStateOf<Boolean?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The journal entry is written first on each onCreate, so a recreated activity records
        // another start.
        LabJournal.get(this).record(LabEvent(LabEventType.APP_STARTED, System.currentTimeMillis()))
        AgentRuntimeService.start(this)
        val controller = AgentController.get(this)
        val discovery = AgentDiscoveryLab(this, controller)
        // The startup check only sets updateAvailable; opening a download waits for an explicit
        // check from the settings screen.
        checkForUpdate(openWhenNewer = false)
        setContent {
            // Collecting the controller's flow as state makes each new model recompose the UI.
            val model by controller.models.collectAsState()
            // remember keeps these only across recomposition, so a recreated activity starts again
            // on the status tab with the laboratory and diagnostics closed.
            val laboratoryOpen = remember { mutableStateOf(false) }
            val diagnosticsOpen = remember { mutableStateOf(false) }
            val selected = remember { mutableStateOf(AgentDestination.STATUS) }
            val laboratoryTab = remember { mutableStateOf(LabTab.ENERGY) }
            CentralTheme {
                Surface(color = CentralColors.canvas, contentColor = CentralColors.text) {
                    VehicleAgentAppContent(
                        laboratoryOpen = laboratoryOpen,
                        diagnosticsOpen = diagnosticsOpen,
                        selected = selected,
                        laboratoryTab = laboratoryTab,
                        laboratoryPlatform = AndroidLabPlatform.get(this),
                        context = this,
                        discoveryLaboratory = discovery,
                        uiState = model,
                        updateAvailable = updateAvailable,
                        onNewPairing = controller::generatePairing,
                        onConfirmTrust = controller::confirmPairing,
                        onAddDevice = controller::generateAdditionalPairing,
                        openTools = { connectionsOnly -> open(LocalToolsActivity.intent(this, connectionsOnly)) },
                        onRevokeDevice = controller::revokeDevice,
                        onOpenWifi = { open(Intent(Settings.ACTION_WIFI_SETTINGS)) },
                        onCheckUpdate = { checkForUpdate(openWhenNewer = true) },
                        onRefresh = controller::refreshDevices,
                        onRetry = controller::retryConnection,
                    )
                }
            }
        }
    }

    /** Reads the release manifest; a newer release is opened for download when asked to. */
    private fun checkForUpdate(openWhenNewer: Boolean) {
        lifecycleScope.launch {
            // Any failure, including an HTTP error status or unparsable JSON, becomes null;
            // updateAvailable is then set to null and nothing is opened.
            val release = runCatching { withContext(Dispatchers.IO) { UpdateCheck.latest() } }.getOrNull()
            updateAvailable = release?.newer
            // A download is opened only for an explicit check, and only when the manifest's
            // versionCode is greater than this build's.
            if (openWhenNewer && release?.newer == true) open(Intent(Intent.ACTION_VIEW, Uri.parse(release.downloadUrl)))
        }
    }

    private fun open(intent: Intent) {
        // A failed start, such as when no activity handles the intent, is swallowed so a button
        // press does not crash the screen.
        runCatching { startActivity(intent) }
    }
}
