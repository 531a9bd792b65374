/*
 * Resolves a speech model by id, then runs a repeat transcription of one session through
 * DebugTranscription, which gets the current recorder, the AI gate, the finishing queue's busy
 * state, audio usage and the processing service. Each outcome is written only to logcat with its
 * elapsed time: refused, cut short by a recording, or done with success or failure.
 */
package com.lansavio.ui.debug

import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.repository.AudioUsage
import com.lansavio.domain.service.LlmProcessingServiceController
import com.lansavio.domain.usecase.stt.TranscribeAgainUseCase
import com.lansavio.presentation.ai.AiWorkGate
import com.lansavio.presentation.main.ActiveRecorder
import javax.inject.Inject

/**
 * Runs the debug-only transcription of a session with a chosen speech model. The result is not
 * shown in UI, only reported via logcat.
 */
class DebugTranscribeViewModel @Inject constructor(
    private val transcribeAgain: TranscribeAgainUseCase,
    private val aiGate: AiWorkGate,
    private val finishingQueue: FinishingQueue,
    private val activeRecorder: ActiveRecorder,
    private val audioUsage: AudioUsage,
    private val processingService: LlmProcessingServiceController,
) : ViewModel() {
    suspend fun run(sessionId: String, modelId: String) {
        // An unknown model id is logged on its own and nothing runs.
        val model = SpeechModelId.entries.find { it.id == modelId }
        if (model == null) {
            Log.w(TAG, "Debug transcribe: no speech model $modelId")
            return
        }
        // elapsedRealtime is monotonic, so wall-clock changes don't skew the duration, which
        // covers the whole DebugTranscription call, not just the use case.
        val started = SystemClock.elapsedRealtime()
        val run = DebugTranscription(
            recorder = activeRecorder.current,
            gate = aiGate,
            finishingBusy = finishingQueue.busy,
            audioUsage = audioUsage,
            processing = processingService,
        ).run(sessionId) {
            // The block is handed to DebugTranscription, which decides whether it is invoked; it
            // reuses the model resolved above.
            transcribeAgain(sessionId, model)
        }
        val elapsed = SystemClock.elapsedRealtime() - started
        when (run) {
            is DebugTranscription.Run.Refused ->
                Log.w(TAG, "Debug transcribe refused: session=$sessionId, ${run.why}")
            // RecorderStarted is an object, so it is matched by equality rather than with is.
            DebugTranscription.Run.RecorderStarted ->
                Log.w(TAG, "Debug transcribe cancelled: session=$sessionId model=${model.id} after $elapsed ms, a recording started; the transcript stays")
            is DebugTranscription.Run.Done ->
                run.value
                    .onSuccess {
                        Log.i(TAG, "Debug transcribe done: session=$sessionId model=${model.id} " +
                            "outcome=$it in $elapsed ms")
                    }
                    .onFailure {
                        Log.w(TAG, "Debug transcribe failed: session=$sessionId model=${model.id} " +
                            "after $elapsed ms", it)
                    }
        }
    }

    private companion object {
        const val TAG = "DebugTools"
    }
}
