/*
 * Lays out the agent's main screen: the window's density is scaled up on large displays, a
 * scrolling content area fills the height above the bottom navigation, and that area shows either
 * the laboratory or the selected destination's screen. The top-level function owns the layout and
 * the navigation bar. The private class of the same name takes the shared state holders and
 * callbacks and renders the content area. The laboratory-open, diagnostics-open, destination and
 * laboratory-tab MutableStates are written by both the navigation bar and the callbacks inside the
 * screens, so each side can close or open what the other shows.
 */
package com.cydenia.vehicleconnect.agent

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydenia.vehicleconnect.agent.lab.AndroidLabPlatform
import com.cydenia.vehicleconnect.agent.lab.DiscoveryLab
import com.cydenia.vehicleconnect.agent.lab.LabPlatform
import com.cydenia.vehicleconnect.agent.lab.LabTab
import com.cydenia.vehicleconnect.agent.lab.LaboratoryScreen
import com.cydenia.vehicleconnect.agent.theme.CentralColors
import kotlin.math.min

/**
 * Named parameters at the call below pick the private class's constructor rather than this
 * function, and its content lambda is then invoked with the inner box's scope as receiver.
 */
@Composable
internal fun VehicleAgentAppContent(
    laboratoryOpen: MutableState<Boolean>,
    diagnosticsOpen: MutableState<Boolean>,
    selected: MutableState<AgentDestination>,
    laboratoryTab: MutableState<LabTab>,
    laboratoryPlatform: LabPlatform,
    context: Context,
    discoveryLaboratory: DiscoveryLab,
    uiState: AgentUiModel,
    updateAvailable: Boolean?,
    onNewPairing: () -> Unit,
    onConfirmTrust: () -> Unit,
    onAddDevice: () -> Unit,
    openTools: (Boolean) -> Unit,
    onRevokeDevice: (String) -> Unit,
    onOpenWifi: () -> Unit,
    onCheckUpdate: () -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        // Read before the provider below overrides it, so the scale multiplies the device's real
        // density instead of compounding on each recomposition.
        val baseDensity = LocalDensity.current
        // Enlarge the UI on screens bigger than the 720x960 dp design size, up to 1.5x.
        val scale = min(
            maxWidth / 720.dp,
            maxHeight / 960.dp
        ).coerceIn(1f, 1.5f)

        // Worked example: a 1080x1440 dp window gives min(1.5, 1.5) = 1.5, while a 900x960 dp
        // window gives min(1.25, 1.0) = 1.0; anything smaller coerces up to 1, so the UI never
        // shrinks. Keeping fontScale leaves the user's font setting applied on top, and sp text
        // still grows because it converts through the scaled density.
        CompositionLocalProvider(
            LocalDensity provides Density(
                density = baseDensity.density * scale,
                fontScale = baseDensity.fontScale
            )
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // weight(1f) gives the content all the height the navigation bar leaves, keeping
                // the bar pinned at the bottom. Its maxWidth is measured under the scaled density,
                // which is what the content's wide check sees.
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopCenter
                ) {
                    // A new holder is built on each recomposition; it keeps no state of its own,
                    // since everything that must survive lives in the passed MutableStates.
                    VehicleAgentAppContent(
                        destinationState = selected,
                        laboratoryOpenState = laboratoryOpen,
                        laboratoryTabState = laboratoryTab,
                        laboratory = laboratoryPlatform,
                        context = context,
                        discovery = discoveryLaboratory,
                        model = uiState,
                        updateAvailable = updateAvailable,
                        onGeneratePairing = onNewPairing,
                        onConfirm = onConfirmTrust,
                        onAddDevice = onAddDevice,
                        onOpenTools = openTools,
                        diagnosticsOpenState = diagnosticsOpen,
                        onRevokeDevice = onRevokeDevice,
                        onOpenWifi = onOpenWifi,
                        onCheckForUpdate = onCheckUpdate,
                        onRefreshDevices = onRefresh,
                        onRetry = onRetry,
                    ).content(this)
                }
                // Keyed on the three state holders, so the same lambda is reused across
                // recompositions unless a holder object itself changes.
                AgentNavigation(
                    selected = selected.value,
                    onSelected = remember(laboratoryOpen, diagnosticsOpen, selected) {
                        { destination: AgentDestination ->
                            laboratoryOpen.value = false
                            // Overlays are closed first. Otherwise an open laboratory would
                            // keep hiding the newly chosen screen; diagnostics start collapsed.
                            diagnosticsOpen.value = false
                            selected.value = destination
                        }
                    }
                )
            }
        }
    }
}

/**
 * Holds the shared state and callbacks for one composition pass. The laboratory platform may be
 * null, in which case the content looks one up from the context.
 */
private class VehicleAgentAppContent(
    private val destinationState: MutableState<AgentDestination>,
    private val laboratoryOpenState: MutableState<Boolean>,
    private val laboratoryTabState: MutableState<LabTab>,
    private val laboratory: LabPlatform?,
    private val context: Context,
    private val discovery: DiscoveryLab,
    private val model: AgentUiModel,
    private val updateAvailable: Boolean?,
    private val onGeneratePairing: () -> Unit,
    private val onConfirm: () -> Unit,
    private val onAddDevice: () -> Unit,
    private val onOpenTools: (startInMonitor: Boolean) -> Unit,
    private val diagnosticsOpenState: MutableState<Boolean>,
    private val onRevokeDevice: (String) -> Unit,
    private val onOpenWifi: () -> Unit,
    private val onCheckForUpdate: () -> Unit,
    private val onRefreshDevices: () -> Unit,
    private val onRetry: () -> Unit,
) {
    /**
     * Because maxWidth is in scaled dp, a 1080 dp window at scale 1.5 reports 720 dp and still
     * counts as wide (at least 680 dp), which switches to wider padding.
     */
    val content: @Composable (BoxWithConstraintsScope.() -> Unit) = {
        val wide = maxWidth >= 680.dp
        val horizontalPadding = if (wide) 36.dp else 20.dp
        // A fresh scroll position for every screen shown.
        val contentScroll = key(destinationState.value, laboratoryOpenState.value, laboratoryTabState.value) {
            // Changing the destination, opening or closing the laboratory, or switching laboratory
            // tab produces a new key, so the ScrollState restarts at the top.
            rememberScrollState()
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            modifier = Modifier
                .widthIn(max = 920.dp)
                .fillMaxWidth()
                .verticalScroll(contentScroll)
                .padding(horizontal = horizontalPadding, vertical = if (wide) 32.dp else 20.dp),
        ) {
            // While the laboratory is open it replaces the header, the error banner and the
            // destination screen entirely; only the navigation bar's onSelected closes it.
            if (laboratoryOpenState.value) {
                // remember(context) makes the platform lookup run once per context instead of on
                // every recomposition.
                val platform = laboratory ?: remember(context) {
                    AndroidLabPlatform.get(context)
                }
                // Throws if the hosting activity is missing or is not a ComponentActivity.
                val activity = requireNotNull(LocalActivity.current as? ComponentActivity)
                // Tab changes write back to the shared tab state, which also rekeys the scroll
                // position above.
                LaboratoryScreen(
                    activity = activity,
                    platform = platform,
                    tab = laboratoryTabState.value,
                    onTab = { laboratoryTabState.value = it },
                    wide = wide,
                    discovery = discovery,
                )
            } else {
        // STATUS gets the brand header with the connection badge; every other destination shows
        // its label as a larger title.
        if (destinationState.value == AgentDestination.STATUS) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Box(
                    modifier = Modifier
                        .size(11.dp)
                        .background(CentralColors.text, RoundedCornerShape(4.dp)),
                )
                Spacer(Modifier.width(10.dp))
                Text("JConnect", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                AgentConnectionBadge(model.agentState)
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text(destinationState.value.label, Modifier.weight(1f), fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
                if (destinationState.value == AgentDestination.PHONES) {
                    // Manual refresh is offered only on the phones list.
                    IconButton(onClick = onRefreshDevices) { Icon("9C", "Actualizar") }
                }
            }
        }

        // The banner appears above any destination whenever a status message exists; the busy flag
        // is passed so the banner can reflect an operation in progress.
        model.statusMessage?.let { AgentErrorBanner(it, onRetry, model.busy) }

        when (destinationState.value) {
            // These callbacks change destination directly, bypassing the navigation bar's
            // onSelected. Adding a device therefore runs the callback and then moves to PHONES,
            // and opening diagnostics sets the flag to true before switching to SETTINGS so that
            // screen opens expanded.
            AgentDestination.STATUS -> AgentStatusScreen(
                model = model,
                wide = wide,
                updateAvailable = updateAvailable,
                onGeneratePairing = onGeneratePairing,
                onConfirm = onConfirm,
                onAddDevice = {
                    onAddDevice()
                    destinationState.value = AgentDestination.PHONES
                },
                onOpenMonitor = onOpenTools,
                onOpenDiagnostics = {
                    diagnosticsOpenState.value = true
                    destinationState.value = AgentDestination.SETTINGS
                },
            )
            // Here onAddDevice is passed unwrapped, since the user is already on PHONES and no
            // navigation is needed.
            AgentDestination.PHONES -> AgentPhonesScreen(
                model = model,
                onAddDevice = onAddDevice,
                onConfirm = onConfirm,
                onRevokeDevice = onRevokeDevice,
            )
            // Opening the laboratory always resets its tab to ENERGY before setting the open flag,
            // so it never resumes on an earlier tab.
            AgentDestination.SETTINGS -> AgentSettingsScreen(
                model = model,
                onOpenWifi = onOpenWifi,
                onCheckForUpdate = onCheckForUpdate,
                diagnosticsOpen = diagnosticsOpenState.value,
                onToggleDiagnostics = { diagnosticsOpenState.value = !diagnosticsOpenState.value },
                onOpenLaboratory = {
                    laboratoryTabState.value = LabTab.ENERGY
                    laboratoryOpenState.value = true
                },
            )
        }
            }
        }
    }
}
