/*
 * Renders a diagnostics laboratory screen in Compose: a header with a recording indicator, a row
 * of selectable tabs, an optional storage warning, and then one panel chosen by the current tab.
 * The energy panel reads the platform's event history to show wake and sleep times, the E1
 * remote-wake verdict and recent events. The GPS panel runs the location permission flow, follows
 * the activity lifecycle and subscribes to GPS updates only while permission is held and the
 * activity is resumed. The caller owns the selected tab. Shared card, row, detail and button
 * composables give the panels here one look, and time helpers format epoch millis for the pt-BR
 * locale in the device time zone.
 */
package com.cydenia.vehicleconnect.agent.lab

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.cydenia.vehicleconnect.agent.theme.CentralColors
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Emits the header row, tab row, optional warning and panel as siblings with no wrapping
 * container, so the caller's layout decides how they stack and scroll.
 */
@Composable
fun LaboratoryScreen(
    activity: ComponentActivity,
    platform: LabPlatform,
    tab: LabTab,
    onTab: (LabTab) -> Unit,
    wide: Boolean,
    discovery: DiscoveryLab? = null,
) {
    // Both flows are collected as Compose state, so any change to recording or to the storage
    // error recomposes the header and the warning.
    val recording by platform.recording.collectAsState()
    val storageError by platform.storageError.collectAsState()
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Laboratório", Modifier.weight(1f), fontSize = if (wide) 30.sp else 24.sp, fontWeight = FontWeight.Bold)
        Row(
            Modifier
                .background(CentralColors.surface, RoundedCornerShape(22.dp))
                .border(1.dp, CentralColors.line, RoundedCornerShape(22.dp))
                .padding(
                    horizontal = if (wide) 16.dp else 10.dp,
                    vertical = 9.dp,
                ),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot uses the accent colour only when recording is on and no storage error is
            // set, so a storage failure shows "Parado" even while recording stays true.
            Box(Modifier.size(7.dp).background(
                if (recording && !storageError) CentralColors.accent else CentralColors.subtle,
                CircleShape,
            ))
            Text(
                if (recording && !storageError) "Registrando" else "Parado",
                fontSize = if (wide) 15.sp else 13.sp,
            )
        }
    }
    FlowRow(
        Modifier.selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // One tab is drawn per LabTab entry, in declaration order. Selection is derived from the
        // tab parameter, and clicking only calls onTab, so the highlight moves only when the
        // caller passes a new tab.
        LabTab.entries.forEach { item ->
            val selected = item == tab
            Box(
                Modifier
                    .clip(RoundedCornerShape(24.dp))
                    .background(if (selected) CentralColors.text else CentralColors.surface)
                    .border(1.dp, CentralColors.line, RoundedCornerShape(24.dp))
                    .selectable(
                        selected = selected,
                        role = Role.Tab,
                        onClick = { onTab(item) },
                    )
                    .heightIn(min = 48.dp)
                    .padding(horizontal = if (wide) 18.dp else 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    item.label,
                    color = if (selected) CentralColors.canvas else CentralColors.text,
                    fontSize = 15.sp,
                )
            }
        }
    }
    if (storageError) Text(
        "Falha ao gravar o registro local.",
        color = CentralColors.warning,
    )
    // The when covers every LabTab entry, so adding an entry means adding a panel branch here. The
    // discovery value is passed on as given, including null.
    when (tab) {
        LabTab.ENERGY -> EnergyPanel(platform, wide)
        LabTab.GPS -> GpsPanel(activity, platform, wide)
        LabTab.CAMERAS -> CameraPanel(activity, platform, wide)
        LabTab.DISCOVERY -> DiscoveryPanel(activity, discovery, wide)
    }
}

@Composable
private fun EnergyPanel(platform: LabPlatform, wide: Boolean) {
    val history by platform.history.collectAsState()
    // now is refreshed every 15 seconds so the E1 verdict, which depends on the current time, can
    // change with no new history. Keying the effect on history restarts the loop and refreshes now
    // whenever history changes. The loop ends when the panel leaves composition.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(history) {
        while (true) {
            now = System.currentTimeMillis()
            delay(15_000)
        }
    }
    LabCard("Acordou e dormiu") {
        LabDetail("Registra quando a central liga, dorme e acorda, para o teste do comando remoto.")
        // Takes the last matching entry in the list for each type and shows "—" when there is
        // none.
        LabRow("Acordou", history.events.lastOrNull { it.type == LabEventType.WAKE }?.displayTime() ?: "—", wide)
        LabRow("Dormiu", history.events.lastOrNull { it.type == LabEventType.SLEEP }?.displayTime() ?: "—", wide)
        // Maps each of the three E1Result cases to its own message. The time-based cases format
        // their timestamps as HH:mm.
        val result = history.e1Result(now)
        val e1 = when (result) {
            E1Result.Waiting -> "Aguardando teste"
            is E1Result.ScreenOffWake -> "Acordou às ${labTime(result.at)} com a tela desligada — conferir com o horário do comando"
            is E1Result.NoWake -> "Não acordou entre ${labTime(result.from)} e ${labTime(result.to)}"
        }
        LabRow("Acordou por comando? (teste E1)", e1, wide)
        // Stamps the preparation with the current time. Once preparedAt is non-null, the two setup
        // instructions below appear.
        LabButton("Preparar teste E1", Modifier.fillMaxWidth()) {
            platform.prepare(System.currentTimeMillis())
        }
        if (history.preparedAt != null) {
            LabDetail("Desligue e tranque o carro, espere 15 min, ligue o clima pelo celular, volte e abra esta tela.")
            LabDetail("Faça o teste em local aberto. O motor do PHEV pode ligar ao acionar o clima.")
        }
    }
    LabCard("Eventos recentes") {
        if (history.events.isEmpty()) LabDetail("Nenhum evento registrado.")
        // Shows the final 20 entries of the list with the last one first. listOfNotNull drops
        // absent fields, and an OK camera code is left out. For example, an event with interactive
        // false and durationMs 120 gives "dd/MM HH:mm · tela desligada · 120 ms". Dimensions show
        // only when width and height are both set.
        history.events.asReversed().take(20).forEach { event ->
            val details = listOfNotNull(
                event.displayTime(),
                event.interactive?.let { if (it) "tela ligada" else "tela desligada" },
                event.ignition?.let { "ignição ${it.label}" },
                event.opened?.let { if (it) "abriu" else "não abriu" },
                event.code?.takeUnless { it == CameraCode.OK }?.name,
                if (event.width != null && event.height != null) "${event.width} × ${event.height}" else null,
                event.durationMs?.let { "$it ms" },
            ).joinToString(" · ")
            LabRow(event.type.label, details, wide)
        }
    }
}

@Composable
private fun GpsPanel(activity: ComponentActivity, platform: LabPlatform, wide: Boolean) {
    val lifecycle = activity.lifecycle
    // Seeded from the lifecycle's current state, then kept up to date by the observer below.
    var resumed by remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    // Only fine location counts as granted, so coarse-only access still leaves the panel asking
    // for permission.
    var permission by remember { mutableStateOf(platform.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) }
    // asked stops the automatic prompt from firing again within this composition after the first
    // request.
    var asked by remember { mutableStateOf(false) }
    var gps by remember { mutableStateOf(LabGps()) }
    // The result map is ignored, and permission is re-read from the platform so it matches the
    // same check used elsewhere.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        permission = platform.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    }
    val request = {
        asked = true
        launcher.launch(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ))
    }
    // Re-checked each time resumed changes. The prompt opens automatically only while resumed, not
    // yet asked, and not yet granted.
    LaunchedEffect(resumed) {
        if (resumed && !asked && !permission) request()
    }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Permission is re-read on every resume because the user may have changed it in
                // system settings while away.
                Lifecycle.Event.ON_RESUME -> {
                    permission = platform.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    resumed = true
                }
                Lifecycle.Event.ON_PAUSE -> resumed = false
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Keyed on permission and resumed, so the GPS watch starts only when both are true. It is
    // stopped through the returned function whenever either flips, the platform changes, or the
    // panel leaves composition.
    DisposableEffect(platform, permission, resumed) {
        val stop = if (permission && resumed) platform.watchGps { gps = it } else null
        onDispose { stop?.invoke() }
    }
    LabCard("GPS da central") {
        if (!permission) {
            LabDetail(
                "O Android exige localização precisa para ler a fixação e os satélites do GPS. " +
                    "As coordenadas ficam fora do diagnóstico.",
            )
            LabButton("Pedir permissão novamente", Modifier.fillMaxWidth()) { request() }
            // After a request, a false rationale for a permission that is still denied usually
            // means Android will not show its dialog again, so a shortcut to the app's settings
            // page is offered.
            if (asked && !activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                LabButton("Abrir permissões do app", Modifier.fillMaxWidth(), secondary = true) {
                    // runCatching swallows any failure to start the settings activity, so the
                    // click then does nothing.
                    runCatching {
                        activity.startActivity(Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.packageName, null),
                        ))
                    }
                }
            }
        } else {
            // The count appears only when both used and visible are known; for example, 7 and 12
            // give "7 de 12".
            val satellites = if (gps.used != null && gps.visible != null)
                "${gps.used} de ${gps.visible}" else "—"
            // Accuracy is rounded to whole metres with pt-BR formatting; for example, 4.6 shows as
            // "5 m". A null value shows "—".
            val accuracy = gps.accuracy
                ?.let { "${String.format(Locale.forLanguageTag("pt-BR"), "%.0f", it)} m" } ?: "—"
            // Wide layouts place the three metrics side by side with equal weights. Narrow layouts
            // stack them at full width inside the card's column.
            if (wide) Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                GpsMetric("Sinal", gps.signal.label, Modifier.weight(1f))
                GpsMetric("Satélites usados / vistos", satellites, Modifier.weight(1f))
                GpsMetric("Precisão", accuracy, Modifier.weight(1f))
            } else {
                GpsMetric("Sinal", gps.signal.label, Modifier.fillMaxWidth())
                GpsMetric("Satélites usados / vistos", satellites, Modifier.fillMaxWidth())
                GpsMetric("Precisão", accuracy, Modifier.fillMaxWidth())
            }
            // The fix time includes seconds, unlike the default HH:mm pattern.
            LabRow("Última fixação", gps.fixedAt?.let { labTime(it, "HH:mm:ss") } ?: "—", wide)
            gps.error?.let {
                Text(it, color = CentralColors.warning)
            }
        }
    }
}

@Composable
private fun GpsMetric(label: String, value: String, modifier: Modifier) {
    // The caller's modifier is applied first, so its weight or width sets the tile size before the
    // muted background and padding are added.
    Column(
        modifier
            .background(CentralColors.surfaceMuted, RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        LabDetail(label)
        Text(value, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Without an accessory the title stands alone. With one, the title takes the remaining width and
 * the accessory sits at the row's end. Content runs in a column with 12 dp between children.
 */
@Composable
fun LabCard(
    title: String,
    accessory: @Composable (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(CentralColors.surface, RoundedCornerShape(22.dp))
            .border(1.dp, CentralColors.line, RoundedCornerShape(22.dp))
            .padding(horizontal = 24.dp, vertical = 22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (accessory == null) Text(title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        else Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            accessory()
        }
        content()
    }
}

@Composable
fun LabDetail(text: String) {
    Text(text, color = CentralColors.muted, fontSize = 14.sp)
}

@Composable
fun LabRow(label: String, value: String, wide: Boolean) {
    // A divider is drawn above every row, including the first one in a card.
    HorizontalDivider(color = CentralColors.line)
    // Wide layouts split label and value into equal halves with the value right-aligned. Narrow
    // layouts put the label above a muted value.
    if (wide) Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, Modifier.weight(1f), fontSize = 15.sp)
        Text(
            value,
            Modifier.weight(1f),
            textAlign = TextAlign.End,
            color = CentralColors.muted,
            fontSize = 15.sp,
        )
    } else Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(label, fontSize = 15.sp)
        LabDetail(value)
    }
}

@Composable
fun LabButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    secondary: Boolean = false,
    onClick: () -> Unit,
) {
    // The minimum height is added after the caller's modifier. The secondary style swaps to a
    // muted fill with text-coloured content and adds a 1 dp border, while the primary style has no
    // border.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 56.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (secondary) CentralColors.surfaceMuted else CentralColors.text,
            contentColor = if (secondary) CentralColors.text else CentralColors.canvas,
        ),
        border = if (secondary) BorderStroke(1.dp, CentralColors.line) else null,
    ) {
        Text(
            label,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Runs inventory on the IO dispatcher so a caller on the main thread is not blocked, and returns
 * the result in the caller's context.
 */
suspend fun LabPlatform.loadInventory(): LabInventory = withContext(Dispatchers.IO) { inventory() }

/**
 * Adds " (estimado)" after the date and time when the event is flagged as estimated.
 */
private fun LabEvent.displayTime(): String = labTime(at, "dd/MM HH:mm") + if (estimated) " (estimado)" else ""

/**
 * Builds a new formatter on each call, using the pt-BR locale and the device's current default
 * time zone. For example, the pattern "dd/MM HH:mm" gives a day/month date followed by a 24-hour
 * time.
 */
private fun labTime(epochMillis: Long, pattern: String = "HH:mm"): String {
    val formatter = DateTimeFormatter.ofPattern(pattern, Locale.forLanguageTag("pt-BR"))
        .withZone(ZoneId.systemDefault())
    return formatter.format(Instant.ofEpochMilli(epochMillis))
}
