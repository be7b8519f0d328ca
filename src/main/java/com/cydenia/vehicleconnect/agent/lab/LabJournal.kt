/*
 * Stores the lab event history as one JSON document in no-backup storage and exposes it, with
 * recording and storage-error flags, as state flows. Every change goes through update, which runs
 * on a one-at-a-time IO coroutine. Update loads the file on first use, applies the edit, passes
 * the result through retained with the current time, and rewrites the file only when the history
 * changed. Construction queues a prune, so the first load starts without waiting for a caller.
 */
package com.cydenia.vehicleconnect.agent.lab

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class LabJournal private constructor(
    context: Context,
) {
    /**
     * AtomicFile writes to a side file and swaps it in on finishWrite, so a crash mid-write leaves
     * the previous journal readable.
     */
    private val file = AtomicFile(File(context.noBackupFilesDir, FILE_NAME))

    // Single-lane dispatcher so reads and writes of the journal never overlap.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    private val mutableHistory = MutableStateFlow(LabHistory())
    private val mutableRecording = MutableStateFlow(false)
    private val mutableStorageError = MutableStateFlow(false)
    /**
     * This flag is only read or set inside scope, so the single lane orders those accesses. It
     * stays false after a failed read, so the next update tries to load again.
     */
    private var loaded = false

    val history: StateFlow<LabHistory> = mutableHistory.asStateFlow()
    val recording: StateFlow<Boolean> = mutableRecording.asStateFlow()
    val storageError: StateFlow<Boolean> = mutableStorageError.asStateFlow()

    init {
        prune()
    }

    fun setRecording(active: Boolean) {
        mutableRecording.value = active
    }

    /**
     * Appends the events in the order given. The finished callback runs after the attempt, whether
     * or not the write succeeded.
     */
    fun record(vararg events: LabEvent, finished: () -> Unit = {}) {
        update(finished) { current -> current.copy(events = current.events + events) }
    }

    fun prepare(at: Long) {
        update { current -> current.copy(preparedAt = at) }
    }

    /**
     * The edit returns the history unchanged, so the file is rewritten only if retained drops
     * something at the current time.
     */
    fun prune() {
        update { current -> current }
    }

    private fun update(
        finished: () -> Unit = {},
        edit: (LabHistory) -> LabHistory,
    ) {
        scope.launch {
            try {
                if (!loaded) {
                    mutableHistory.value = read()
                    loaded = true
                }
                val current = mutableHistory.value
                val next = edit(current).retained(System.currentTimeMillis())
                // An unchanged history skips the write but still clears the error flag below.
                if (next != current) {
                    val output = file.startWrite()
                    try {
                        output.write(next.toJson().toString().toByteArray(Charsets.UTF_8))
                        file.finishWrite(output)
                    } catch (error: Exception) {
                        file.failWrite(output)
                        throw error
                    }
                    mutableHistory.value = next
                }
                mutableStorageError.value = false
            } catch (_: Exception) {
                mutableStorageError.value = true
            } finally {
                finished()
            }
        }
    }

    private fun read(): LabHistory {
        val json = try {
            JSONObject(file.readFully().toString(Charsets.UTF_8))
        } catch (_: FileNotFoundException) {
            return LabHistory()
        }
        val rows = json.getJSONArray("events")
        return LabHistory(
            events = List(rows.length()) { index -> rows.getJSONObject(index).toLabEvent() },
            preparedAt = json.optionalLong("preparedAt"),
        )
    }

    companion object {
        private const val FILE_NAME = "laboratorio.json"
        private var instance: LabJournal? = null

        /**
         * Synchronized so that concurrent first calls build only one journal; the application
         * context keeps it from holding an Activity.
         */
        @Synchronized
        fun get(context: Context): LabJournal {
            return instance ?: LabJournal(context.applicationContext).also { instance = it }
        }
    }
}

/**
 * org.json drops a key that is put with a null value, so a null preparedAt or event field is
 * simply absent from the file.
 */
private fun LabHistory.toJson(): JSONObject {
    return JSONObject()
        .put("preparedAt", preparedAt)
        .put("events", JSONArray(events.map { event -> event.toJson() }))
}

private fun LabEvent.toJson(): JSONObject {
    return JSONObject()
        .put("type", type.name)
        .put("at", at)
        .put("estimated", estimated)
        .put("interactive", interactive)
        .put("ignition", ignition?.name)
        .put("code", code?.name)
        .put("opened", opened)
        .put("width", width)
        .put("height", height)
        .put("durationMs", durationMs)
}

/**
 * isNull is true both for an absent key and for JSON null, so either case reads back as null.
 */
internal fun JSONObject.optionalLong(key: String): Long? {
    return if (isNull(key)) null else getLong(key)
}

/**
 * An unknown enum name makes valueOf throw, which fails the whole load. A missing estimated key
 * defaults to false. Width and height are read with getLong and narrowed to Int.
 */
internal fun JSONObject.toLabEvent(): LabEvent {
    return LabEvent(
        type = LabEventType.valueOf(getString("type")),
        at = getLong("at"),
        estimated = optBoolean("estimated"),
        interactive = if (isNull("interactive")) null else getBoolean("interactive"),
        ignition = if (isNull("ignition")) null else LabIgnition.valueOf(getString("ignition")),
        code = if (isNull("code")) null else CameraCode.valueOf(getString("code")),
        opened = if (isNull("opened")) null else getBoolean("opened"),
        width = optionalLong("width")?.toInt(),
        height = optionalLong("height")?.toInt(),
        durationMs = optionalLong("durationMs"),
    )
}
