/*
 * Shows a status card for a companion discovery app: whether it is installed, whether its
 * signature matches, when its last inventory and recording happened, how much data awaits upload,
 * and a button that asks it to open. The local state comes from DiscoveryLab.local() and the
 * server-side timestamps from remote(), both loaded in one effect that reruns whenever the
 * activity resumes. The rendered card then walks through early exits (still loading, not
 * installed, signature mismatch) before showing the rows and the open button, whose in-flight flag
 * and error message live in composable state.
 */
package com.cydenia.vehicleconnect.agent.lab

import android.text.format.Formatter
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.cydenia.vehicleconnect.agent.DiscoveryRemoteStatus
import com.cydenia.vehicleconnect.agent.theme.CentralColors
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Day/month and hour:minute in the pt-BR locale; the attached zone lets it format values that
 * carry no zone of their own, using the device's default zone.
 */
private val discoveryDate: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd/MM \u00b7 HH:mm", Locale.forLanguageTag("pt-BR"))
        .withZone(ZoneId.systemDefault())

@Composable
fun DiscoveryPanel(activity: ComponentActivity, access: DiscoveryLab?, wide: Boolean) {
    // Both holders are keyed on access, so a new access object resets them to null and the card
    // goes back to its loading message until the effect finishes.
    val local = remember(access) { mutableStateOf<DiscoveryLocal?>(null) }
    val remote = remember(access) { mutableStateOf<DiscoveryRemoteStatus?>(null) }
    // Only used as a key of the effect below; its value itself is never read for display.
    val refresh = remember { mutableIntStateOf(0) }
    var opening by remember { mutableStateOf(false) }
    var openError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Each resume bumps the counter so the status below is loaded again.
    DisposableEffect(activity) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refresh.intValue += 1
        }
        activity.lifecycle.addObserver(observer)
        onDispose { activity.lifecycle.removeObserver(observer) }
    }

    // Restarts on a new access or a bumped counter, cancelling the previous run; rethrowing
    // CancellationException keeps that cancellation working, while any other failure of remote()
    // just shows no server data.
    LaunchedEffect(access, refresh.intValue) {
        // With no access, a default DiscoveryLocal() is stored, so the card leaves the loading
        // state instead of waiting forever.
        val state = access?.local() ?: DiscoveryLocal()
        local.value = state
        // The remote status is only fetched when the local check reports trusted; otherwise it is
        // cleared to null.
        val status = if (state.trusted && access != null) {
            try {
                access.remote()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                null
            }
        } else {
            null
        }
        remote.value = status
    }

    val installed = local.value
    val version = installed?.version
    // The badge appears only when a version is known, so it is absent while loading and when the
    // app is not installed.
    LabCard(
        title = "App Descoberta",
        accessory = version?.let {
            {
                Text(
                    "Instalado \u00b7 $it",
                    modifier = Modifier
                        .background(CentralColors.surface, RoundedCornerShape(20.dp))
                        .border(1.dp, CentralColors.line, RoundedCornerShape(20.dp))
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
        },
    ) {
        // The order of these checks matters: null means the effect has not finished, a null
        // version means not installed, and a signature mismatch hides all rows.
        if (installed == null) {
            LabDetail("Verificando instalação…")
            return@LabCard
        }
        if (installed.version == null) {
            LabDetail("Instale o Descoberta pelo APK personalizado")
            LabDetail("portalnet.example/releases/discovery/latest.apk")
            return@LabCard
        }

        LabDetail("Coleta tudo o que a central expõe para encontrar funções novas. Só leitura.")
        if (!installed.trusted) {
            LabDetail("A assinatura do app instalado é diferente da assinatura do agente.")
            return@LabCard
        }

        val uploadedAt = remote.value?.inventory
        val deviceInventory = installed.lastInventory
        // The device timestamp wins when nothing was uploaded or it is newer than the upload; e.g.
        // local 10:30 against uploaded 09:00 shows 10:30 marked pending or local, while local
        // 08:00 shows the 09:00 upload as sent.
        val inventoryText = when {
            deviceInventory != null && (uploadedAt == null || deviceInventory.isAfter(uploadedAt)) -> {
                // A null pendingBytes counts as zero, so it is labelled local rather than pending.
                val state = if ((installed.pendingBytes ?: 0L) > 0L) "pendente" else "local"
                "${discoveryDate.format(deviceInventory)} · $state"
            }
            uploadedAt != null -> "${discoveryDate.format(uploadedAt)} · enviado"
            else -> "—"
        }

        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            LabRow("Último inventário", inventoryText, wide)
            LabRow(
                "Última gravação",
                remote.value?.recording?.let { "${discoveryDate.format(it)} · enviada" } ?: "—",
                wide,
            )
            LabRow(
                "Pendente de envio",
                installed.pendingBytes?.let {
                    Formatter.formatShortFileSize(activity, it) ?: "—"
                } ?: "—",
                wide,
            )
        }

        LabButton(
            label = if (opening) "Solicitando ticket…" else "Abrir Descoberta",
            modifier = Modifier.fillMaxWidth(),
            enabled = !opening,
            onClick = {
                opening = true
                openError = null
                scope.launch {
                    try {
                        // A null access and a false result both mean the open was not possible and
                        // lead to the connect message.
                        val opened = access?.open(activity) == true
                        if (!opened) {
                            openError = "Conecte a central ao PortalNet para solicitar o ticket."
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        openError = "Não foi possível abrir o Descoberta. Tente novamente."
                    } finally {
                        // Runs on success, failure and cancellation alike, so the button is always
                        // re-enabled.
                        opening = false
                    }
                }
            },
        )
        // The message stays under the button until the next click clears it.
        openError?.let { LabDetail(it) }
    }
}
