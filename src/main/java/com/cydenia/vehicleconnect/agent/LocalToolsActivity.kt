package com.cydenia.vehicleconnect.agent

import android.provider.Settings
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
 * Each pair is a Settings intent action and its button label. List order sets the grid order.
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
  var query by remember { mutableStateOf("") }
  Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
    // safeDrawing insets keep the header clear of the system bars and display cutouts.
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
          // Leaves the list builder early, so no app rows or search field are added in connections
          // mode.
          return@LazyColumn
        }
        // Pairs the shortcuts into rows of two: four entries give two rows. With an odd count, the
        // last button would fill its row alone because of weight(1f).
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
        // The loading note sits above the app rows, so any apps already passed in are still listed
        // while loading is true.
        if (loading) item { Text("Lendo apps instalados…") }
        // Favorites are listed first
        val filtered = apps.filter { it.label.contains(query, ignoreCase = true) }
          .sortedByDescending { it.component in favorites }
        // An empty query matches every label, so this shows only when loading is done and apps is
        // empty or nothing matches the search.
        if (!loading && filtered.isEmpty()) item { Text("Nenhum app local encontrado.") }
        // Keys are app components, so each component must be unique in apps; Compose rejects a
        // lazy list with duplicate keys.
        items(filtered.size, key = { filtered[it].component }) { index ->
          val app = filtered[index]
          Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Taps here always pass true as the second argument of onOpen.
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
