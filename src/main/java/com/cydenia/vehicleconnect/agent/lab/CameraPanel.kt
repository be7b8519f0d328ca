/*
 * Shows a lab card that lists the cameras the platform reports, lets the user pick a camera test
 * or the factory DVR, and confirms that choice in a bottom sheet that checks the gear. A confirmed
 * choice is picked up by a launched effect. It checks lifecycle, window focus, gear and camera
 * permission again, may detour through the permission dialog, and then either opens the DVR or
 * starts a frame capture. Gear changes, pause and leaving the composition cancel a running
 * capture. finish records each outcome and stores it as the shown result. The remembered state is
 * shared by these effects, callbacks and the UI.
 */
package com.cydenia.vehicleconnect.agent.lab

import android.Manifest
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.cydenia.vehicleconnect.agent.R
import com.cydenia.vehicleconnect.agent.theme.CentralColors

private const val PARK_WARNING = "Faça o teste só com o carro parado, em P, e fora da tela de ré."

@Composable
fun CameraPanel(activity: ComponentActivity, platform: LabPlatform, wide: Boolean) {
  // Null until loadInventory returns; meanwhile the card shows only the listing message.
  var inventory by remember { mutableStateOf<LabInventory?>(null) }
  var gear by remember { mutableStateOf(platform.gear()) }
  // Target whose confirmation sheet is open; cleared on dismiss, confirm or pause.
  var selected by remember { mutableStateOf<MediaTarget?>(null) }
  // Request confirmed in the sheet but not yet started; the launched effect below consumes it and
  // sets it back to null.
  var confirmed by remember { mutableStateOf<ConfirmedMedia?>(null) }
  var permissionPending by remember { mutableStateOf(false) }
  // Allows one camera permission prompt per confirmation: onConfirm resets it, and a second
  // missing-permission check ends with CAMERA_DISABLED instead of prompting again.
  var permissionRequested by remember { mutableStateOf(false) }
  var capture by remember { mutableStateOf<LabCapture?>(null) }
  // Confirmation behind the running capture, kept so gear changes are judged against its
  // manual-park choice.
  var activeConfirmation by remember { mutableStateOf<ConfirmedMedia?>(null) }
  var result by remember { mutableStateOf<LabMediaResult?>(null) }
  // Set on dispose so finish, called late by a capture or permission callback, still records the
  // event but no longer writes panel state.
  var disposed by remember { mutableStateOf(false) }
  var resumed by remember { mutableStateOf(activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
  val focused = LocalWindowInfo.current.isWindowFocused

  // The event type follows the target, so a camera failure such as PAUSED is recorded as CAMERA
  // even though no frame was taken.
  fun finish(target: MediaTarget, media: LabMediaResult) {
    platform.record(media.event(if (target is MediaTarget.Camera) LabEventType.CAMERA else LabEventType.DVR))
    if (!disposed) {
      capture = null
      activeConfirmation = null
      // The frame is only kept while the panel is in the foreground.
      result = if (resumed && activity.hasWindowFocus()) media else media.copy(frame = null)
    }
  }

  // Only a denial ends the request here; on grant, permissionPending turning false re-keys the
  // launched effect, which still sees confirmed and goes on to the capture.
  val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
    permissionPending = false
    val pending = confirmed
    if (!granted && pending != null) {
      confirmed = null
      finish(pending.target, LabMediaResult(CameraCode.PERMISSION_DENIED))
    }
  }

  LaunchedEffect(platform) { inventory = platform.loadInventory() }
  LaunchedEffect(platform) {
    platform.gearChanges.collect { next ->
      gear = next
      // With no capture running, activeConfirmation is null, so manual park is taken as false and
      // capture?.cancel does nothing.
      next.captureAbort(activeConfirmation?.manualPark ?: false)?.let { code -> capture?.cancel(code) }
    }
  }
  DisposableEffect(activity.lifecycle) {
    val observer = LifecycleEventObserver { _, event ->
      when (event) {
        Lifecycle.Event.ON_RESUME -> {
          resumed = true
          // Gear is read again on resume because changes may have been missed while paused.
          gear = platform.gear()
        }
        Lifecycle.Event.ON_PAUSE -> {
          resumed = false
          capture?.cancel(CameraCode.PAUSED)
          selected = null
          // The permission dialog can pause the activity, so a confirmation waiting on it is kept;
          // ON_STOP clears it regardless.
          if (!permissionPending) confirmed = null
          result = result?.copy(frame = null)
        }
        Lifecycle.Event.ON_STOP -> confirmed = null
        else -> Unit
      }
    }
    activity.lifecycle.addObserver(observer)
    onDispose {
      disposed = true
      activity.lifecycle.removeObserver(observer)
      // A capture still running when the panel leaves the composition ends with LEFT_TAB.
      capture?.cancel(CameraCode.LEFT_TAB)
    }
  }
  // Re-runs whenever any gate changes, so a request confirmed while unfocused or awaiting
  // permission starts once all four gates allow it.
  LaunchedEffect(confirmed, resumed, focused, permissionPending) {
    val pending = confirmed
    if (pending == null || !resumed || !focused || permissionPending) return@LaunchedEffect
    // Reads the live activity state instead of the captured resumed and focused values, and the
    // capture guard calls it too, so the same gear rules apply before and during capture.
    fun must(): CameraCode? =
      if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && activity.hasWindowFocus()) {
        platform.gear().captureAbort(pending.manualPark)
      } else {
        CameraCode.PAUSED
      }
    must()?.let {
      confirmed = null
      finish(pending.target, LabMediaResult(it))
      return@LaunchedEffect
    }
    val target = pending.target
    // Only camera targets need the permission; the DVR path skips this check.
    if (target is MediaTarget.Camera && !platform.hasPermission(Manifest.permission.CAMERA)) {
      if (permissionRequested) {
        confirmed = null
        finish(target, LabMediaResult(CameraCode.CAMERA_DISABLED))
      } else {
        permissionRequested = true
        permissionPending = true
        permissionLauncher.launch(Manifest.permission.CAMERA)
      }
      return@LaunchedEffect
    }
    // Clearing confirmed makes each request start once; result is cleared so an older outcome is
    // not shown beside the new attempt.
    confirmed = null
    result = null
    when (target) {
      MediaTarget.Dvr -> finish(target, platform.openDvr(activity))
      is MediaTarget.Camera -> {
        activeConfirmation = pending
        // The guard adds a permission check after must, so a permission revoked during capture
        // yields CAMERA_DISABLED.
        capture = platform.capture(id = target.id, guard = {
          must()?.let { return@capture it }
          if (platform.hasPermission(Manifest.permission.CAMERA)) null else CameraCode.CAMERA_DISABLED
        }) { media -> finish(target, media) }
      }
    }
  }

  // Disables every test button from confirmation until the capture finishes or the permission
  // answer arrives.
  val busy = confirmed != null || capture != null || permissionPending
  LabCard("Câmeras (teste E2)") {
    val current = inventory
    if (current == null) {
      LabDetail("Listando câmeras…")
    } else {
      val camerasLabel = when (current.cameras.size) {
        1 -> "1 câmera listada pelo sistema"
        else -> "${current.cameras.size} câmeras listadas pelo sistema"
      }
      val dvrLabel = if (current.dvrInstalled) "DVR de fábrica instalado" else "DVR de fábrica indisponível"
      LabDetail("$camerasLabel · $dvrLabel")
      current.error?.let { error ->
        Text(error.label, color = CentralColors.warning)
      }
      ParkWarning()
      current.cameras.forEach { camera ->
        LabRow("Câmera ${camera.id} · ${camera.direction}", camera.resolution ?: "Resolução indisponível", wide)
      }
      // With exactly one camera on a wide layout, its button and the DVR button share a row;
      // otherwise all buttons stack full width.
      if (wide && current.cameras.size == 1) {
        Row(
          horizontalArrangement = Arrangement.spacedBy(12.dp),
          verticalAlignment = Alignment.Top,
        ) {
          val camera = current.cameras.single()
          LabButton(
            "Testar câmera ${camera.id}",
            Modifier.weight(1f),
            enabled = !busy,
          ) { selected = MediaTarget.Camera(camera.id) }
          LabButton(
            "Abrir DVR de fábrica",
            Modifier.weight(1f),
            enabled = !busy && current.dvrInstalled,
            secondary = true,
          ) { selected = MediaTarget.Dvr }
        }
      } else {
        current.cameras.forEach { camera ->
          LabButton(
            "Testar câmera ${camera.id}",
            Modifier.fillMaxWidth(),
            enabled = !busy,
          ) { selected = MediaTarget.Camera(camera.id) }
        }
        LabButton(
          "Abrir DVR de fábrica",
          Modifier.fillMaxWidth(),
          enabled = !busy && current.dvrInstalled,
          secondary = true,
        ) { selected = MediaTarget.Dvr }
      }
    }
    if (capture != null) LabDetail("Capturando um quadro…")
    result?.let { outcome ->
      LabDetail(
        when {
          // Order matters: any non-OK code wins; an OK camera result whose frame was dropped on
          // pause still has a width and shows as captured; an OK result with neither frame nor
          // width shows as DVR opened.
          outcome.code != CameraCode.OK -> outcome.code.label
          outcome.frame != null -> "Quadro recebido"
          outcome.width != null -> "Quadro capturado"
          else -> "DVR aberto"
        },
      )
      // The frame is null after a pause, so the secure flag below only lives while a frame is
      // displayed.
      outcome.frame?.let { frame ->
        // Blocks screenshots while the captured frame is on screen.
        DisposableEffect(activity) {
          val secure = WindowManager.LayoutParams.FLAG_SECURE
          // Remembers whether the window was already secure so that dispose only clears a flag
          // this effect added.
          val alreadySecure = activity.window.attributes.flags and secure != 0
          if (!alreadySecure) activity.window.addFlags(secure)
          onDispose {
            if (!alreadySecure) activity.window.clearFlags(secure)
          }
        }
        LabDetail("${outcome.width} × ${outcome.height} · ${outcome.durationMs} ms")
        Image(
          bitmap = frame.asImageBitmap(),
          contentDescription = "Quadro do teste de câmera",
          modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
          contentScale = ContentScale.Fit,
        )
      }
    }
  }

  selected?.let { target ->
    ConfirmationSheet(
      target = target,
      gear = gear,
      onDismiss = { selected = null },
      onConfirm = { manualPark ->
        selected = null
        permissionRequested = false
        confirmed = ConfirmedMedia(target, manualPark)
      },
    )
  }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ConfirmationSheet(
  target: MediaTarget,
  gear: LabGear,
  onDismiss: () -> Unit,
  onConfirm: (Boolean) -> Unit,
) {
  // Keyed on gear, so any gear change unticks the manual-park box and the user must confirm again.
  var manualPark by remember(gear) { mutableStateOf(false) }
  // Opens the sheet fully, skipping the half-open state.
  val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
  ModalBottomSheet(
    onDismissRequest = onDismiss,
    sheetState = sheetState,
    containerColor = CentralColors.surface,
    contentColor = CentralColors.text,
  ) {
    Column(
      Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
      verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
      Text(
        when (target) {
          is MediaTarget.Camera -> "Confirmar teste da câmera ${target.id}"
          MediaTarget.Dvr -> "Abrir DVR de fábrica"
        },
        fontWeight = FontWeight.SemiBold,
        fontSize = 22.sp,
      )
      ParkWarning()
      when (gear) {
        LabGear.PARK -> Unit
        // When the gear cannot be read, the user may assert park manually; the whole row toggles
        // the box for a larger touch target.
        LabGear.UNKNOWN -> Row(
          Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(value = manualPark, role = Role.Checkbox) { manualPark = it },
          horizontalArrangement = Arrangement.spacedBy(10.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // onCheckedChange is null because the row's toggleable modifier handles the click.
          Checkbox(checked = manualPark, onCheckedChange = null)
          Text("O carro está parado em P", fontSize = 16.sp)
        }
        else -> Text("Coloque a marcha em P para continuar.", color = CentralColors.warning)
      }
      Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
      ) {
        LabButton("Cancelar", Modifier.weight(1f), secondary = true, onClick = onDismiss)
        // gear.canStart decides whether the confirm button is enabled; manualPark is passed on so
        // the panel can apply it again to later gear readings.
        LabButton(
          if (target is MediaTarget.Camera) "Testar" else "Abrir",
          Modifier.weight(1f),
          enabled = gear.canStart(manualPark),
        ) { onConfirm(manualPark) }
      }
    }
  }
}

/**
 * Shared warning banner shown both in the card and in the confirmation sheet.
 */
@Composable
private fun ParkWarning() {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .background(CentralColors.warning.copy(alpha = 0.13f), RoundedCornerShape(14.dp))
      .padding(horizontal = 16.dp, vertical = 14.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The icon is decorative, so it has no content description and the text carries the message.
    Icon(
      painterResource(R.drawable.ms_info_outline),
      contentDescription = null,
      modifier = Modifier.size(20.dp),
      tint = CentralColors.warning,
    )
    Text(PARK_WARNING, color = CentralColors.text, fontSize = 14.sp)
  }
}
