/*
 * Shows a head-unit screen of Settings shortcuts and launchable installed apps, where apps can be
 * filtered by label, starred as favorites and opened. LocalToolsActivity reads the
 * connections-only extra in onCreate and hands it, with itself, to
 * LocalToolsActivityOnCreateContent, whose result becomes the Compose content. Every launch from
 * the activity goes through start, which turns a failed startActivity into a Portuguese text in
 * the observable message, and LocalToolsScreen shows that text through MessageItem. AppsScanner
 * builds the app list from the launcher activities that LocalAppPolicy permits, each keyed by its
 * flattened component name.
 */
package com.cydenia.vehicleconnect.agent

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.StarOutline
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Pairs each Settings intent action with its button label. Both the screen and SettingsShortcuts
 * chunk this list by 2, so the four entries form two rows of two buttons, and an odd count would
 * leave one button filling the last row by weight.
 */
val LOCAL_SETTINGS = listOf(
  Settings.ACTION_WIFI_SETTINGS to "Wi-Fi",
  Settings.ACTION_BLUETOOTH_SETTINGS to "Bluetooth",
  Settings.ACTION_DISPLAY_SETTINGS to "Tela",
  Settings.ACTION_SOUND_SETTINGS to "Som"
)

@Composable
fun LocalToolsScreen(
  apps: List<LocalApp>,
  favorites: Set<String>,
  loading: Boolean,
  message: String?,
  onBack: () -> Unit,
  onOpen: (String, Boolean) -> Unit,
  onFavorite: (String) -> Unit,
  onSettings: (String) -> Unit,
  connectionsOnly: Boolean = false
) {
  // Starts empty, and contains("") is true for every label, so all apps show until the user types.
  // Because it uses remember, not rememberSaveable, the text is lost when the activity is
  // recreated.
  var query by remember { mutableStateOf("") }
  Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
    Column(
      Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(horizontal = 20.dp)
    ) {
      Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Voltar") }
        Text(if (connectionsOnly) "Conexões" else "Central", style = MaterialTheme.typography.headlineSmall)
      }
      LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
      ) {
        // Connections mode shows only the settings shortcuts and the status message
        if (connectionsOnly) {
          item { SettingsShortcuts(onSettings) }
          message?.let { item { MessageItem(it) } }
          // Ends the builder lambda early, so none of the app rows below are added in this mode.
          return@LazyColumn
        }
        // Builds the same two-per-row layout as SettingsShortcuts inline, one lazy item per row
        // instead of a single item.
        val settingRows = LOCAL_SETTINGS.chunked(2)
        items(settingRows.size) { row ->
          Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) { settingRows[row].forEach { (action, label) ->
            Button(onClick = { onSettings(action) }, modifier = Modifier.weight(1f)) { Text(label, maxLines = 1) }
          } }
        }
        item { Text("Apps instalados", style = MaterialTheme.typography.titleMedium) }
        item {
          OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text("Buscar apps instalados") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
          )
        }
        message?.let { item { MessageItem(it) } }
        // The loading line and the empty-list line at 114 never show together, because the empty
        // line requires !loading.
        if (loading) item { Text("Lendo apps instalados…") }
        // Favorites are listed first
        val filtered = apps.filter { it.label.contains(query, ignoreCase = true) }
          .sortedByDescending { it.component in favorites }
        if (!loading && filtered.isEmpty()) item { Text("Nenhum app local encontrado.") }
        // Compose requires item keys to be unique. AppsScanner.launchable meets this through its
        // distinctBy on component.
        items(filtered.size, key = { filtered[it].component }) { index ->
          val app = filtered[index]
          Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Button(
              onClick = { onOpen(app.component, true) },
              modifier = Modifier.weight(1f).padding(end = 8.dp)
            ) {
              AppIcon(app.icon)
              Spacer(Modifier.width(12.dp))
              Text(app.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconButton(onClick = { onFavorite(app.component) }) {
              Icon(
                if (app.component in favorites) Icons.Default.Favorite else Icons.Default.StarOutline,
                "Favorito"
              )
            }
          }
        }
      }
    }
  }
}

/**
 * The head unit's local tools: installed apps ("Central") or only the connection settings
 * ("Conexões", EXTRA_CONNECTIONS_ONLY).
 */
class LocalToolsActivity : ComponentActivity() {
  /**
   * Lazy, so the private preferences file is only opened on first access, after the activity's
   * context exists.
   */
  val favorites: SharedPreferences by lazy { getSharedPreferences("local_tools_favorites", MODE_PRIVATE) }
  /**
   * Compose state, so the screen recomposes whenever start sets or clears it. Only this class
   * writes it.
   */
  var message by mutableStateOf<String?>(null)
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The extra defaults to false, which gives the full "Central" view.
    val content = LocalToolsActivityOnCreateContent(intent.getBooleanExtra(EXTRA_CONNECTIONS_ONLY, false), this)
    setContent { content() }
  }

  /** The screen's back arrow: closes the tools. */
  fun close() = finish()

  /** Opens an app's launcher activity, given as a flattened component name. */
  fun openApp(component: String, newTask: Boolean) {
    // A malformed string gives null here, and the method returns without starting anything or
    // changing message.
    val target = ComponentName.unflattenFromString(component) ?: return
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(target)
    start(if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) else intent)
  }

  /** Opens one of the Settings screens of LOCAL_SETTINGS by its action. */
  fun openSettings(action: String) = start(Intent(action))

  private fun start(intent: Intent) {
    // A successful start sets message to null, which removes any earlier error. Each of the two
    // caught exceptions maps to its own text, and any other exception propagates.
    message = try {
      startActivity(intent)
      null
    } catch (_: ActivityNotFoundException) {
      "Não foi possível abrir: não encontrado nesta central."
    } catch (_: SecurityException) {
      "Não foi possível abrir: bloqueado pelo sistema."
    }
  }

  companion object {
    const val EXTRA_CONNECTIONS_ONLY = "connections_only"

    /**
     * Builds the intent that starts this activity with the extra that onCreate reads.
     */
    fun intent(context: Context, connectionsOnly: Boolean): Intent =
      Intent(context, LocalToolsActivity::class.java).putExtra(EXTRA_CONNECTIONS_ONLY, connectionsOnly)
  }
}

/**
 * Reads installed launcher activities through PackageManager and turns them into sorted LocalApp
 * entries.
 */
object AppsScanner {
  /** Launcher activities of the apps that LocalAppPolicy permits, by label. */
  fun launchable(packageManager: PackageManager): List<LocalApp> =
    packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
      .map { it.activityInfo }
      .filter {
        // FLAG_SYSTEM is tested as a bit in the application flags. enabled is true only if both
        // the activity and its application are enabled.
        LocalAppPolicy.permitted(
          packageName = it.packageName,
          ownPackage = BuildConfig.APPLICATION_ID,
          system = it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0,
          exported = it.exported,
          enabled = it.enabled && it.applicationInfo.enabled,
        )
      }
      .map { info ->
        LocalApp(
          component = ComponentName(info.packageName, info.name).flattenToString(),
          label = info.loadLabel(packageManager).toString(),
          icon = runCatching { info.loadIcon(packageManager).toBitmap(96, 96) }.getOrNull(),
        )
      }
      .distinctBy { it.component }
      .sortedBy { it.label.lowercase() }

  /** Connections mode lists no apps: LocalToolsScreen shows only the settings shortcuts there. */
  fun connectedSystem(packageManager: PackageManager): List<LocalApp> = emptyList()
}

@Composable
fun AppIcon(icon: Bitmap?) {
  // The spacer is the same 32dp as the image, so labels stay aligned whether or not an icon
  // loaded.
  if (icon != null) Image(icon.asImageBitmap(), contentDescription = null, modifier = Modifier.size(32.dp))
  else Spacer(Modifier.size(32.dp))
}

@Composable
fun MessageItem(text: String) {
  // Every message uses the error color, since start only ever sets failure texts.
  Text(text, color = MaterialTheme.colorScheme.error)
}

@Composable
fun SettingsShortcuts(onSettings: (String) -> Unit) {
  Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    LOCAL_SETTINGS.chunked(2).forEach { row ->
      Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        row.forEach { (action, label) ->
          Button(onClick = { onSettings(action) }, modifier = Modifier.weight(1f)) { Text(label, maxLines = 1) }
        }
      }
    }
  }
}
