package com.lansavio.presentation.main

import com.lansavio.domain.usecase.finish.BetterTranscript
import com.lansavio.domain.usecase.finish.BetterTranscriptRun
import com.lansavio.domain.usecase.finish.BetterTranscriptStep
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Wraps a [BetterTranscriptStep] so that its pass gives way to the recorder.
 *
 * When the session is already the recorder's live capture, the step runs as-is but may not change the model.
 * Otherwise the pass is watched: as soon as the session becomes live capture, the pass in flight is skipped, and a
 * result skipped under [BetterTranscript.Reason.SkippedByOwner] is reported as
 * [BetterTranscript.Reason.NewerRecorder]. Every other result, and each [BetterTranscriptRun] handed to the caller,
 * is passed through unchanged.
 */
class RecorderAwareBetterTranscript(
    private val step: BetterTranscriptStep,
    private val recorder: StateFlow<ActiveRecorder.Snapshot?>,
) : BetterTranscriptStep {

    /**
     * Callers without the extra flag run with mayLackSpeech = false.
     */
    override suspend fun run(
        sessionId: String,
        mayChangeModel: Boolean,
        onStart: (BetterTranscriptRun) -> Unit,
        onProgress: (Float) -> Unit,
    ): BetterTranscript = run(sessionId, mayChangeModel, onStart, onProgress, false)

    override suspend fun run(
        sessionId: String,
        mayChangeModel: Boolean,
        onStart: (BetterTranscriptRun) -> Unit,
        onProgress: (Float) -> Unit,
        mayLackSpeech: Boolean,
    ): BetterTranscript {
        // The session is already live on the recorder: forward, but never let the step change the model.
        if (isLiveCapture(recorder.value, sessionId)) {
            // No watcher is started here, so a SkippedByOwner result is returned as the step
            // reports it.
            return step.run(sessionId, false, onStart, onProgress, mayLackSpeech)
        }
        return coroutineScope {
            // Set once the session has become live capture while the pass runs.
            val newer = AtomicBoolean(false)
            // The pass in flight, once its handle has been given over. A recording that begins in the window before
            // that happens finds it null and is caught by the handle in hand when it does arrive.
            val running = AtomicReference<BetterTranscriptRun?>(null)
            // Waits for the session to become live capture, then skips the pass in flight.
            val watch = launch {
                // StateFlow hands over its current value first, so a session that went live after
                // the check above ends the wait at once.
                recorder.first { isLiveCapture(it, sessionId) }
                // The flag is set before the handle is read, and onStart stores the handle before
                // reading the flag. Whichever side runs second sees the other's write, so the skip
                // is never lost.
                newer.set(true)
                running.get()?.skip?.invoke()
            }
            try {
                val result = step.run(sessionId, mayChangeModel, { handle ->
                    running.set(handle)
                    if (newer.get()) handle.skip()
                    onStart(handle)
                }, onProgress, mayLackSpeech)
                // A skip by the owner after the session went live is reported as a newer recorder's; anything else
                // keeps the step's own reason.
                if (
                    newer.get() &&
                    result is BetterTranscript.Skipped &&
                    result.reason == BetterTranscript.Reason.SkippedByOwner
                ) {
                    BetterTranscript.Skipped(result.model, BetterTranscript.Reason.NewerRecorder)
                } else {
                    result
                }
            } finally {
                // Without this, coroutineScope would wait for the watcher, which never finishes if
                // the session never goes live.
                watch.cancel()
            }
        }
    }
}
