/*
 * Declares what the lab feature needs from the platform: journal flows matching LabJournal's, gear
 * reads and changes, camera inventory, DVR opening, permission checks, guarded capture with a
 * result callback, and GPS updates.
 */
package com.cydenia.vehicleconnect.agent.lab

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface LabPlatform {
    val history: StateFlow<LabHistory>
    val recording: StateFlow<Boolean>
    val storageError: StateFlow<Boolean>
    val gearChanges: Flow<LabGear>

    fun prepare(at: Long)
    /**
     * Takes one event, whereas LabJournal.record takes any number and a completion callback.
     */
    fun record(event: LabEvent)
    fun gear(): LabGear
    fun inventory(): LabInventory
    fun openDvr(context: Context): LabMediaResult
    fun hasPermission(permission: String): Boolean
    fun capture(
        id: String,
        guard: () -> CameraCode?,
        result: (LabMediaResult) -> Unit,
    ): LabCapture?

    fun watchGps(update: (LabGps) -> Unit): () -> Unit
}
