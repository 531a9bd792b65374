package com.lansavio.ui.debug

import com.lansavio.domain.finish.ProcessingHolders
import com.lansavio.domain.repository.AudioUsage
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.presentation.ai.AiWorkGate
import com.lansavio.presentation.main.ActiveRecorder
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select

/**
 * Runs one transcription while no recorder is active. The AI gate is claimed and LLM
 * processing is announced for the duration, and the run ends early if a recorder starts.
 * [Run.Refused] tells why a run was not started.
 */
internal class DebugTranscription(
    private val recorder: StateFlow<ActiveRecorder.Snapshot?>,
    private val gate: AiWorkGate,
    private val finishingBusy: StateFlow<Boolean>,
    private val audioUsage: AudioUsage,
    private val processing: LlmProcessingServiceController,
) {
    sealed interface Run<out T> {
        data class Done<T>(val value: T) : Run<T>

        /** A recorder went active before the work finished. */
        data object RecorderStarted : Run<Nothing>

        data class Refused(val why: String) : Run<Nothing>
    }

    suspend fun <T> run(sessionId: String, work: suspend () -> T): Run<T> {
        if (recorder.value.busy()) return Run.Refused("a recorder is busy")
        // Short-circuit order means the gate is claimed only when finishing is idle, so a refusal
        // here leaves nothing to release.
        if (finishingBusy.value || !gate.tryEnter("transcribe")) return Run.Refused("the AI is busy")
        audioUsage.begin(sessionId)
        return try {
            processing.startProcessing(ProcessingHolders.transcribe(sessionId))
            coroutineScope {
                // Whichever ends first wins: the work's result, or a recorder becoming active.
                val appeared = async { recorder.first { it.busy() } }
                val done = async { work() }
                val result =
                    select<Run<T>> {
                        done.onAwait { Run.Done(it) }
                        appeared.onAwait { Run.RecorderStarted }
                    }
                // Cancel the loser because coroutineScope waits for every child, and the recorder
                // watch could otherwise suspend forever.
                appeared.cancel()
                done.cancel()
                result
            }
        } finally {
            // Runs also when startProcessing or the work throws, so the audio claim, the
            // processing notice and the gate are released.
            audioUsage.end(sessionId)
            processing.stopProcessing(ProcessingHolders.transcribe(sessionId))
            gate.exit("transcribe")
        }
    }

    /**
     * A null snapshot means no recorder, and an IDLE recorder does not count as busy.
     */
    private fun ActiveRecorder.Snapshot?.busy(): Boolean = this != null && activity != ActiveRecorder.Activity.IDLE
}
