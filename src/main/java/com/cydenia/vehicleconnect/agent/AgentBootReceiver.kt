/*
 * On boot completion, records a BOOT event in the lab journal and starts the runtime service only
 * below API level 35.
 */
package com.cydenia.vehicleconnect.agent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.cydenia.vehicleconnect.agent.lab.LabEvent
import com.cydenia.vehicleconnect.agent.lab.LabEventType
import com.cydenia.vehicleconnect.agent.lab.LabJournal

class AgentBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        // goAsync keeps the broadcast alive after onReceive returns, until the callback passed to
        // record calls finish.
        val pending = goAsync()
        LabJournal.get(context).record(LabEvent(LabEventType.BOOT, System.currentTimeMillis())) { pending.finish() }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) AgentRuntimeService.start(context)
    }
}
