package com.lansavio.feature.stt.datasource

import com.lansavio.data.monitor.LoadStop
import com.lansavio.data.monitor.LoadSupersededException
import com.lansavio.data.monitor.ModelMemoryLines
import com.lansavio.data.monitor.ReleasePurge
import com.lansavio.domain.model.SpeechModelId

/**
 * A [LiveRecognizer] keyed by [SpeechModelId]: the caller names how to load a recognizer and how to
 * free it. Each load is recorded on [memoryLines], and each free is reported there as a release of
 * the model, so free is called with the very recognizer whose id the memory lines carry.
 */
fun <T : Any> liveSpeechRecognizer(
    memoryLines: ModelMemoryLines,
    load: (SpeechModelId, cancel: () -> LoadStop?) -> T,
    free: (T) -> Unit,
    purge: ReleasePurge = ReleasePurge.NONE,
): LiveRecognizer<SpeechModelId, T> = LiveRecognizer(
    load = { model, stop ->
        // Records the load as failed unless it returns, and as stopped when a newer load supersedes it.
        val start = memoryLines.begin(true)
        var stopped = false
        val recognizer = try {
            // The inner catch only marks a superseded load as stopped. The outer catch still
            // records it as failed, like any other throw.
            try {
                load(model, stop)
            } catch (e: LoadSupersededException) {
                stopped = true
                throw e
            }
        } catch (e: Throwable) {
            // Every throw is recorded as a failed load before rethrowing, and stopped tells a
            // superseded load from a real failure. The caller then gets the exception unchanged.
            memoryLines.end(start, ModelMemoryLines.Event.LOAD, model.id, true, stopped = stopped)
            throw e
        }
        memoryLines.end(start, ModelMemoryLines.Event.LOAD, model.id, false, stopped = stopped)
        recognizer
    },
    free = { model, recognizer ->
        speechModelReleased(memoryLines, purge, model) { free(recognizer) }
    },
)

/**
 * Reports [model]'s release to the memory lines with [purge]'s plan, which runs [free].
 */
internal fun speechModelReleased(
    memoryLines: ModelMemoryLines,
    purge: ReleasePurge,
    model: SpeechModelId,
    free: () -> Unit,
) = memoryLines.released(model.id, purge.plan(), free)

/**
 * Holds one loaded recognizer at a time: [get] returns the one for its key, loading it with [load]
 * (after freeing the one held for another key with [free]); [release] frees the one held.
 */
class LiveRecognizer<K : Any, T>(
    private val load: (K, stop: () -> LoadStop?) -> T,
    private val free: (K, T) -> Unit,
) {
    private var held: Pair<K, T>? = null

    /** The key of the recognizer held, or null. */
    val loaded: K? @Synchronized get() = held?.first

    @Synchronized
    fun get(key: K, stop: () -> LoadStop? = { null }): T {
        held?.let { (k, t) -> if (k == key) return t }
        release()
        return load(key, stop).also { held = key to it }
    }

    @Synchronized
    fun release() {
        val (k, t) = held ?: return
        held = null
        free(k, t)
    }
}
