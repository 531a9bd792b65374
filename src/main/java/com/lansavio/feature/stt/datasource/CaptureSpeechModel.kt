package com.lansavio.feature.stt.datasource

import android.util.Log
import com.lansavio.data.monitor.LoadStop
import com.lansavio.data.monitor.LoadSupersededException
import com.lansavio.domain.model.CaptureLanguage
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.SpeechModelId
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * The live speech model behind a recording: the model in use, whether a different one is due,
 * and loading or switching it while holding the decode lock.
 */
internal class CaptureSpeechModel<T>(
    private val recognizer: LiveRecognizer<SpeechModelId, T>,
    private val language: CaptureLanguage,
    private val decodeLock: Mutex,
    /** Whether this recording is the newest one; only then is a switch offered. */
    private val isNewest: () -> Boolean,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val warn: (String, Throwable) -> Unit = { message, e -> Log.w(TAG, message, e) },
    private val log: (String) -> Unit = { Log.i(TAG, it) },
    /** Whether a running load should stop with [LoadStop.STOPPED]. */
    private val stopsAtStop: () -> Boolean = { false },
) {

    /** The model loaded for decoding, or null before the first load. */
    @Volatile private var inUse: SpeechModelId? = null

    /** The model that last failed to load, which [switchDue] does not offer again. */
    @Volatile private var refused: SpeechModelId? = null

    /**
     * Loads the recording's current live model while holding the decode lock and returns its recognizer.
     *
     * When the wanted model changes during a load, the new one is loaded instead; if that load fails,
     * the model whose load was superseded is loaded again.
     */
    suspend fun load(): T {
        var stopped: SpeechModelId? = null
        while (true) {
            val current = language.current.liveModel
            val outcome = decodeLock.withLock {
                withContext(io) {
                    // Captured so that the stop check, called from inside the loader, can see that
                    // this job has ended.
                    val job = currentCoroutineContext().job
                    try {
                        current to recognizer.get(current) { whyStop(job, current) }
                    } catch (e: LoadSupersededException) {
                        // A load superseded by a switch is retried; one stopped by the recording ends here.
                        if (e.why != LoadStop.STOPPED) return@withContext null
                        throw StoppedBeforeModelException(current)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that it is never treated as a load failure
                        // that triggers a fallback.
                        throw e
                    } catch (e: Throwable) {
                        // Falling back needs a model whose load was superseded earlier; a failed
                        // first load rethrows to the caller.
                        val before = stopped ?: throw e
                        // The pair names the model actually loaded, so inUse records the fallback
                        // rather than the failed model.
                        before to backOn(before, current, e)
                    }
                }
            }
            // A cancelled caller stops here and leaves inUse untouched.
            currentCoroutineContext().ensureActive()
            // The wanted model changed while loading; try again with the new one.
            if (outcome == null) {
                log(
                    "Live speech model ${current.id} not loaded, as the recording switched to " +
                        "${language.current.liveModel.id} first",
                )
                // Remembered so that, if the next load fails, the superseded model is loaded
                // again.
                stopped = current
                continue
            }
            val (actual, value) = outcome
            inUse = actual
            return value
        }
    }

    /**
     * Why the load of [model] should stop, or null to let it run: the job has ended, the recording
     * is stopping, or the wanted model has switched.
     */
    private fun whyStop(job: Job, model: SpeechModelId): LoadStop? = when {
        // Checked in order: an ended job wins over a stopping recording, which wins over a switch.
        !job.isActive -> LoadStop.ENDED
        stopsAtStop() -> LoadStop.STOPPED
        // Reference identity, not equality: a different instance for the same model still counts
        // as a switch.
        language.current.liveModel !== model -> LoadStop.SWITCHED
        else -> null
    }

    /** The model in use, or the one a fresh load will take while none is. */
    fun model(): SpeechModelId = inUse ?: language.current.liveModel

    /**
     * A model worth switching to now, or null: nothing is loaded yet, this recording is not the
     * newest, or the wanted model is already in use or was refused.
     */
    fun switchDue(): SpeechModelId? {
        val model = inUse ?: return null
        if (!isNewest()) return null
        val wanted = language.current.liveModel
        // Refusal lasts only while the same model is wanted; once the wanted model moves away, a
        // refused one can be offered again.
        if (wanted !== refused) refused = null
        if (wanted === model || wanted === refused) return null
        return wanted
    }

    /**
     * Loads [model] while holding the decode lock and makes it the one in use. False when none was in
     * use yet, or when it could not be loaded and the model used before was loaded again.
     */
    suspend fun switchTo(model: SpeechModelId): Boolean = decodeLock.withLock {
        withContext(io) {
            // Checked under the decode lock, so a concurrent first load is either finished or not
            // yet begun.
            val before = inUse ?: return@withContext false
            try {
                recognizer.get(model)
                inUse = model
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                backOn(before, model, e)
                inUse = before
                false
            }
        }
    }

    /**
     * Loads [before] again after [failed] could not be loaded, remembers [failed] as refused and
     * reports the refusal to the language.
     */
    private fun backOn(before: SpeechModelId, failed: SpeechModelId, e: Throwable): T {
        warn("Live speech model ${failed.id} failed to load (${e.javaClass.simpleName}); loading ${before.id} again", e)
        refused = failed
        // If this load also throws, the exception escapes to the caller and inUse keeps its
        // previous value.
        val again = recognizer.get(before)
        val wanted = RecordingLanguage.ofLiveModel(failed)
        val instead = RecordingLanguage.ofLiveModel(before)
        if (wanted != null && instead != null) language.refused(wanted, instead)
        return again
    }

    private companion object {
        const val TAG = "SherpaOnnxDataSource"
    }
}
