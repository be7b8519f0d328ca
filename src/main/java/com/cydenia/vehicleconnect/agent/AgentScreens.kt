/*
 * Compose screens and widgets of the agent app: the connection badge, an error banner with retry,
 * the bottom tab row, and the status, phones and settings screens. All of them draw from one
 * AgentUiModel and report user actions through callbacks rather than changing state themselves.
 * PairingCard is shared by the status and phones screens. It re-evaluates the pairing state
 * against a clock from rememberNow that ticks each second until the invitation's deadline, so an
 * invitation can turn expired on screen without a new model. A pending invitation is shown as a QR
 * bitmap encoded with ZXing.
 */
package com.cydenia.vehicleconnect.agent

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cydenia.vehicleconnect.agent.lab.LabButton
import com.cydenia.vehicleconnect.agent.lab.LabCard
import com.cydenia.vehicleconnect.agent.lab.LabDetail
import com.cydenia.vehicleconnect.agent.lab.LabRow
import com.cydenia.vehicleconnect.agent.theme.CentralColors
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

private val deviceDate: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.forLanguageTag("pt-BR")).withZone(ZoneId.systemDefault())

@Composable
fun AgentConnectionBadge(agentState: AgentState) {
    Row(
        Modifier
            .background(CentralColors.surface, RoundedCornerShape(20.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ONLINE shows the accent dot, OFFLINE the warning dot, and any other connection state a
        // subtle one.
        val color = when (agentState.connection) {
            ConnectionState.ONLINE -> CentralColors.accent
            ConnectionState.OFFLINE -> CentralColors.warning
            else -> CentralColors.subtle
        }
        Box(Modifier.size(8.dp).background(color, CircleShape))
        Text(agentState.connectionLabel(), fontSize = 14.sp)
    }
}

@Composable
fun AgentErrorBanner(message: String, onRetry: () -> Unit, busy: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(CentralColors.warning.copy(alpha = 0.13f), RoundedCornerShape(16.dp))
            .padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(message, Modifier.weight(1f), color = CentralColors.text)
        // The retry button is disabled while busy, so a second retry cannot start before the first
        // ends.
        LabButton("Tentar novamente", enabled = !busy, secondary = true, onClick = onRetry)
    }
}

@Composable
internal fun AgentNavigation(selected: AgentDestination, onSelected: (AgentDestination) -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(CentralColors.surface).selectableGroup(),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // One tab per AgentDestination entry, in declaration order; each takes an equal share of
        // the width and at least 64 dp of height.
        AgentDestination.entries.forEach { destination ->
            val active = destination == selected
            Column(
                Modifier
                    .weight(1f)
                    .heightIn(min = 64.dp)
                    .selectable(selected = active, role = Role.Tab, onClick = { onSelected(destination) })
                    .padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The icon carries no description because the label below it already names the tab
                // for accessibility.
                androidx.compose.material3.Icon(
                    painterResource(if (active) destination.activeIcon else destination.icon),
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = if (active) CentralColors.text else CentralColors.muted,
                )
                Text(destination.label, color = if (active) CentralColors.text else CentralColors.muted, fontSize = 13.sp)
            }
        }
    }
}

/**
 * A glyph given as text, drawn as it is, with its description for accessibility.
 */
@Composable
fun Icon(glyph: String, contentDescription: String) {
    // The semantics modifier gives screen readers the description instead of the raw glyph text.
    Text(glyph, Modifier.semantics { this.contentDescription = contentDescription }, fontWeight = FontWeight.Bold)
}

@Composable
fun AgentStatusScreen(
    model: AgentUiModel,
    wide: Boolean,
    updateAvailable: Boolean?,
    onGeneratePairing: () -> Unit,
    onConfirm: () -> Unit,
    onAddDevice: () -> Unit,
    onOpenMonitor: (Boolean) -> Unit,
    onOpenDiagnostics: () -> Unit,
) {
    val presentation = model.vehiclePresentation
    // The vehicle card takes its title, image description and rows from the model's vehicle
    // presentation.
    LabCard(presentation.displayName) {
        Image(
            painterResource(R.drawable.jconnect_j7_shs_white_hero),
            contentDescription = "${presentation.make} ${presentation.model}",
            modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp),
            contentScale = ContentScale.Fit,
        )
        LabRow("Veículo", "${presentation.make} ${presentation.model} · ${presentation.variant}", wide)
        LabRow("Conexão", model.agentState.connectionLabel(), wide)
        LabDetail(model.agentState.syncLabel())
    }
    PairingCard(model, onGeneratePairing, onConfirm, onAddDevice)
    LabCard("Ferramentas da central") {
        // Both buttons open the same tools callback; the Boolean asks for connections only (true)
        // or for the apps view (false).
        LabButton("Apps da central", Modifier.fillMaxWidth()) { onOpenMonitor(false) }
        LabButton("Conexões", Modifier.fillMaxWidth(), secondary = true) { onOpenMonitor(true) }
        LabButton("Diagnóstico", Modifier.fillMaxWidth(), secondary = true, onClick = onOpenDiagnostics)
    }
    // updateAvailable is nullable and only true shows the card, so null (not yet checked or check
    // failed) and false both hide it.
    if (updateAvailable == true) {
        LabCard("Atualização disponível") {
            LabDetail("Uma nova versão do JConnect está disponível. Abra Ajustes para instalar.")
        }
    }
}

@Composable
private fun PairingCard(model: AgentUiModel, onGeneratePairing: () -> Unit, onConfirm: () -> Unit, onAddDevice: () -> Unit) {
    // The stored pairing state is re-evaluated at the ticking current time, so the phase below can
    // become EXPIRED as soon as the deadline passes, without a new model.
    val pairingState = model.pairingState.at(rememberNow(model.pairingState.expiresAtEpochMillis))
    LabCard(pairingState.headline()) {
        LabDetail(pairingState.detail())
        // READY_FOR_ACTIVATION and EXPIRED offer a new QR code. PENDING_CLAIM shows the
        // invitation's QR when a pairing is held. CONFIRMED offers adding a phone unless an
        // additional pairing is already under way.
        when (pairingState.phase) {
            AgentPairingPhase.READY_FOR_ACTIVATION, AgentPairingPhase.EXPIRED -> LabButton(
                "Gerar QR Code",
                Modifier.fillMaxWidth(),
                enabled = !model.busy,
                onClick = onGeneratePairing,
            )
            AgentPairingPhase.PENDING_CLAIM -> model.pairing?.let { InvitationQr(it.invitation.encode()) }
            AgentPairingPhase.CONFIRMED -> if (!model.additionalPairing) {
                LabButton("Adicionar celular", Modifier.fillMaxWidth(), enabled = !model.busy, onClick = onAddDevice)
            }
            else -> Unit
        }
        // Confirmation is offered apart from the phase branch above, whenever the evaluated state
        // allows it.
        if (pairingState.canConfirm()) {
            LabButton("Confirmar celular", Modifier.fillMaxWidth(), enabled = !model.busy, onClick = onConfirm)
        }
    }
}

@Composable
fun AgentPhonesScreen(
    model: AgentUiModel,
    onAddDevice: () -> Unit,
    onConfirm: () -> Unit,
    onRevokeDevice: (String) -> Unit,
) {
    model.errorMessage?.let { Text(it, color = CentralColors.warning) }
    LabCard("Celulares pareados") {
        // While loading, only the loading line shows; the empty message needs loading finished and
        // an empty list.
        if (model.devicesLoading) LabDetail("Carregando celulares…")
        if (!model.devicesLoading && model.devices.isEmpty()) LabDetail("Nenhum celular pareado.")
        model.devices.forEach { device ->
            LabRow(device.displayName, "Pareado em ${deviceDate.format(device.pairedAt)}", false)
            LabDetail(device.lastSeenAt?.let { "Visto por último em ${deviceDate.format(it)}" } ?: "Ainda não visto")
            // Each revoke button passes its device id, and all of them are disabled while the
            // model is busy.
            LabButton("Revogar ${device.displayName}", Modifier.fillMaxWidth(), enabled = !model.busy, secondary = true) {
                onRevokeDevice(device.deviceId)
            }
        }
    }
    // An invitation is shown on this screen only when it belongs to an additional pairing; a first
    // pairing is left to the status screen.
    val invitation = model.pairing?.takeIf { model.additionalPairing }
    if (invitation == null) {
        // Adding is disabled while busy and while any pairing is held, even one that is not for an
        // additional phone.
        LabButton("Adicionar celular", Modifier.fillMaxWidth(), enabled = !model.busy && model.pairing == null, onClick = onAddDevice)
    } else {
        // An expired invitation for another phone is replaced by a new one.
        PairingCard(model, onGeneratePairing = onAddDevice, onConfirm = onConfirm, onAddDevice = onAddDevice)
    }
}

@Composable
fun AgentSettingsScreen(
    model: AgentUiModel,
    onOpenWifi: () -> Unit,
    onCheckForUpdate: () -> Unit,
    diagnosticsOpen: Boolean,
    onToggleDiagnostics: () -> Unit,
    onOpenLaboratory: () -> Unit,
) {
    LabCard("Central") {
        LabButton("Wi-Fi", Modifier.fillMaxWidth(), secondary = true, onClick = onOpenWifi)
        LabButton("Verificar atualização", Modifier.fillMaxWidth(), secondary = true, onClick = onCheckForUpdate)
        LabButton(if (diagnosticsOpen) "Ocultar diagnóstico" else "Mostrar diagnóstico", Modifier.fillMaxWidth(), secondary = true, onClick = onToggleDiagnostics)
        LabButton("Laboratório", Modifier.fillMaxWidth(), onClick = onOpenLaboratory)
    }
    // The early return leaves only the Central card when diagnostics are hidden.
    if (!diagnosticsOpen) return
    LabCard("Diagnóstico") {
        LabRow("Impressão digital", model.fingerprint, false)
        LabRow("Veículo", model.vehicleId ?: "—", false)
        LabRow(
            "Android",
            model.androidSnapshot?.let { "API ${it.apiLevel} · ${it.release} · ${it.connectionLabel()}" } ?: "—",
            false,
        )
        LabRow("Leituras do carro", if (model.androidCarPublicReadsEnabled) "ativadas" else "desativadas", false)
        // When the car snapshot is available, each reading becomes one "field: value" line, or
        // fixed text if there are none. When it is unavailable, the row shows the error or a dash.
        // When no snapshot exists, it shows a dash.
        LabRow(
            "Carro",
            model.carSnapshot?.let { car ->
                if (car.available) car.fields.joinToString("\n") { "${it.field}: ${it.value}" }.ifEmpty { "sem leituras" }
                else "indisponível · ${car.error ?: "—"}"
            } ?: "—",
            false,
        )
        LabRow("Leituras OEM", if (model.oemBinderReadsEnabled) "ativadas" else "desativadas", false)
        // OEM lines list capabilities first and then fields, one per line; a snapshot with neither
        // gives an empty string rather than a dash.
        LabRow(
            "OEM",
            model.oemSnapshot?.let { oem ->
                (oem.capabilities.map { "${it.name}: ${it.state}" } + oem.fields.map { "${it.field}: ${it.value}" })
                    .joinToString("\n")
            } ?: "—",
            false,
        )
    }
}

/** The current time, ticking each second while a deadline is set so an invitation can expire on screen. */
@Composable
private fun rememberNow(deadline: Long?): Long {
    // Seeded with the time of first composition; later values come only from the effect below.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on the deadline, so a new deadline cancels the old loop and starts another one. A null
    // deadline skips the loop entirely, and now stops updating.
    LaunchedEffect(deadline) {
        while (deadline != null) {
            now = System.currentTimeMillis()
            // The loop stops once the deadline is reached, leaving now at or past it so the card
            // stays expired. For example, a deadline 10 000 ms ahead gives about ten one-second
            // updates and then stops.
            if (now >= deadline) break
            delay(1_000)
        }
    }
    return now
}

@Composable
private fun InvitationQr(link: String) {
    // Remembered per link, so the bitmap is encoded again only when the invitation link changes,
    // not on every recomposition.
    val bitmap = remember(link) { qrBitmap(link) }
    Image(
        bitmap.asImageBitmap(),
        contentDescription = "QR Code do convite",
        modifier = Modifier.size(240.dp).background(androidx.compose.ui.graphics.Color.White).padding(12.dp),
    )
}

private fun qrBitmap(text: String, size: Int = 480): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    // Pixels are filled row by row: index % size is the column x and index / size the row y. For
    // example, index 481 with size 480 is x 1, y 1.
    val pixels = IntArray(size * size) { index ->
        if (matrix[index % size, index / size]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    // The default 480-pixel square is shown inside a 240 dp box with a white padded background
    // around the code.
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
