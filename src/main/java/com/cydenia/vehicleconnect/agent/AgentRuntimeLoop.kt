/*
 * Runs one coroutine at a time in the given scope. start() ignores new work until the previous job
 * has completed.
 */
package com.cydenia.vehicleconnect.agent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AgentRuntimeLoop(private val scope: CoroutineScope) {
    private var job: Job? = null
    fun start(run: suspend () -> Unit) {
        if (job?.isCompleted == false) return
        job = scope.launch(start = CoroutineStart.LAZY) { run() }.also { it.start() }
    }
}
