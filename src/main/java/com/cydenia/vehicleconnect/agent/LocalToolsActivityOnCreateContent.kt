/*
 * Builds the Compose content for the local tools screen. The app list, a loading flag and the set
 * of selected components live in remembered state. A launched effect fills the app list from
 * AppsScanner and then clears the loading flag. That state, plus callbacks bound to the activity,
 * goes to LocalToolsScreen inside CentralTheme. The selection is read from and written back to the
 * activity's favorites preferences under "components".
 */
package com.cydenia.vehicleconnect.agent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.cydenia.vehicleconnect.agent.theme.CentralTheme

class LocalToolsActivityOnCreateContent(
    private val connectionsOnly: Boolean,
    private val activity: LocalToolsActivity
) {

    @Composable
    operator fun invoke() {

        var apps by remember {
            mutableStateOf<List<LocalApp>>(emptyList())
        }

        var loading by remember {
            mutableStateOf(true)
        }

        // Seeded from the stored favorites so they show as selected before the scan finishes.
        var selected by remember {
            mutableStateOf(
                activity.favorites.getStringSet(
                    "components",
                    emptySet()
                )?.toSet() ?: emptySet()
            )
        }

        // Keyed on connectionsOnly, so a changed value restarts the scan with the other scanner.
        LaunchedEffect(connectionsOnly) {

            apps =
                if (!connectionsOnly) {
                    AppsScanner.launchable(
                        activity.packageManager
                    )
                } else {
                    AppsScanner.connectedSystem(
                        activity.packageManager
                    )
                }

            val favorites =
                activity.favorites.getStringSet(
                    "components",
                    emptySet()
                )?.toSet() ?: emptySet()

            // The union keeps toggles made during the scan and adds the stored favorites.
            selected = selected.union(favorites)

            loading = false
        }

        CentralTheme {

            LocalToolsScreen(
                apps,
                selected,
                loading,
                activity.message,

                remember(activity) {
                    // Each callback is remembered per activity, so the same object is passed on
                    // every recomposition.
                    activity::close
                },

                remember(activity) {
                    activity::openApp
                },

                remember(activity) {
                    { component: String ->

                        // At most 8 favourite components are kept
                        selected =
                            if (
                                selected.contains(
                                    component
                                )
                            ) {
                                // With eight already selected, adding a ninth puts it last, and
                                // take(8) drops it, so that toggle changes nothing.
                                selected - component
                            } else {
                                (
                                        selected + component
                                        ).take(
                                        8
                                    ).toSet()
                            }

                        // Each toggle writes the whole set back asynchronously through apply.
                        activity.favorites.edit()
                            .putStringSet(
                                "components",
                                selected
                            )
                            .apply()
                    }
                },

                remember(activity) {
                    activity::openSettings
                },

                connectionsOnly
            )
        }
    }
}
