package br.com.cydenia.jconnect.protocol

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Bounded OEM-IPC worker: one thread and a short queue, so a hung binder read cannot pile up
 * threads. A submission that finds the queue full is rejected and submit returns false.
 */
object BoundedReadExecutor {
    private val executor = ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, ArrayBlockingQueue(4)).apply {
        allowCoreThreadTimeOut(true)
    }

    fun submit(block: () -> Unit): Boolean = try {
        executor.execute(block)
        true
    } catch (_: RejectedExecutionException) {
        false
    }
}
