/*
 * Suspending contract that reads local discovery state, tries to open discovery from an activity
 * and reports success as a Boolean, and fetches the remote status.
 */
package com.cydenia.vehicleconnect.agent.lab

import androidx.activity.ComponentActivity
import com.cydenia.vehicleconnect.agent.DiscoveryRemoteStatus

interface DiscoveryLab {
    suspend fun local(): DiscoveryLocal
    suspend fun open(activity: ComponentActivity): Boolean
    suspend fun remote(): DiscoveryRemoteStatus
}
