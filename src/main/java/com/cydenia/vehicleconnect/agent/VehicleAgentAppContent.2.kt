package com.cydenia.vehicleconnect.agent

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.cydenia.vehicleconnect.agent.lab.DiscoveryLab
import com.cydenia.vehicleconnect.agent.lab.LabPlatform
import com.cydenia.vehicleconnect.agent.lab.LabTab
import kotlin.math.min

/**
 * Lays out the app: the active screen fills the space above a navigation bar that stays at the
 * bottom, and the whole tree is scaled up on large screens.
 */
@Composable
private fun VehicleAgentAppContent(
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
    onUpdateWifi: () -> Unit,
    onCheckUpdate: () -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit
) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        // Read before the provider below overrides it, so the scale multiplies the device density
        // only once.
        val baseDensity = LocalDensity.current
        // Enlarge the UI on screens bigger than the 720x960 dp design size, up to 1.5x.
        val scale = min(
            maxWidth / 720.dp,
            maxHeight / 960.dp
        ).coerceIn(1f, 1.5f)

        // With a 1080x1440 dp window both ratios are 1.5, so the scale is 1.5. With 900x960 dp it
        // is min(1.25, 1.0) = 1.0. Anything below the design size is held at 1.0, so the UI never
        // shrinks.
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
                // weight(1f) gives the content only the height left after the navigation bar, so
                // the bar is never pushed off screen.
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.TopCenter
                ) {
                    VehicleAgentContent(
                        destination = selected,
                        laboratoryOpen = laboratoryOpen,
                        laboratoryTab = laboratoryTab,
                        laboratoryPlatform = laboratoryPlatform,
                        context = context,
                        discoveryLaboratory = discoveryLaboratory,
                        uiState = uiState,
                        updateAvailable = updateAvailable,
                        onNewPairing = onNewPairing,
                        onConfirmTrust = onConfirmTrust,
                        onAddDevice = onAddDevice,
                        openTools = openTools,
                        diagnosticsOpen = diagnosticsOpen,
                        onRevokeDevice = onRevokeDevice,
                        onUpdateWifi = onUpdateWifi,
                        onCheckUpdate = onCheckUpdate,
                        onRefresh = onRefresh,
                        onRetry = onRetry
                    )
                }
                AgentNavigation(
                    selected = selected.value,
                    onSelected = remember(laboratoryOpen, diagnosticsOpen, selected) {
                        { destination: AgentDestination ->
                            laboratoryOpen.value = false
                            // Overlays are closed first. Otherwise an open laboratory or
                            // diagnostics view would keep hiding the newly chosen screen.
                            diagnosticsOpen.value = false
                            selected.value = destination
                        }
                    }
                )
            }
        }
    }
}

@Composable
private fun VehicleAgentContent(
    destination: MutableState<AgentDestination>,
    laboratoryOpen: MutableState<Boolean>,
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
    diagnosticsOpen: MutableState<Boolean>,
    onRevokeDevice: (String) -> Unit,
    onUpdateWifi: () -> Unit,
    onCheckUpdate: () -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit
) {
    // Branch order sets precedence: laboratory over the diagnostics overlay, and the overlay over
    // the selected destination.
    when {
        laboratoryOpen.value -> {
            // Back closes only the laboratory. If diagnostics was also open, it shows next;
            // otherwise the unchanged destination does.
            LaboratoryWorkbench(
                selectedTab = laboratoryTab.value,
                platform = laboratoryPlatform,
                context = context,
                discovery = discoveryLaboratory,
                state = uiState.laboratory,
                setupBadge = if (destination.value == AgentDestination.Setup) {
                    uiState.setupBadge
                } else {
                    null
                },
                onSelectTab = { laboratoryTab.value = it },
                onBack = { laboratoryOpen.value = false }
            )
        }

        diagnosticsOpen.value -> {
            DiagnosticsScreen(
                uiState = uiState,
                onOpenTools = openTools,
                onRetry = onRetry
            )
        }

        else -> when (destination.value) {
            AgentDestination.Status -> {
                StatusScreen(
                    uiState = uiState,
                    updateAvailable = updateAvailable,
                    onOpenTools = openTools,
                    onUpdateWifi = onUpdateWifi,
                    onCheckUpdate = onCheckUpdate
                )
            }
            AgentDestination.Setup -> {
                PairingScreen(
                    uiState = uiState,
                    onNewPairing = onNewPairing,
                    onConfirmTrust = onConfirmTrust,
                    onAddDevice = onAddDevice
                )
            }
            AgentDestination.Devices -> {
                DevicesScreen(
                    uiState = uiState,
                    onRefresh = onRefresh,
                    onRevokeDevice = onRevokeDevice
                )
            }
            AgentDestination.Diagnostics -> {
                DiagnosticsScreen(
                    uiState = uiState,
                    onOpenTools = openTools,
                    onRetry = onRetry
                )
            }
        }
    }
}
