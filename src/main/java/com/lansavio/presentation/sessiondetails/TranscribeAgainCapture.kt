package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.model.SpeechModelId
import com.lansavio.presentation.main.runUntilCapture
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.update

/**
 * Re-transcribes the recording with `id` once it is captured. The stop callback calls
 * [stoppedForRecording] unless [replaced] is already set; [replaced] is raised by [transcribe]
 * once the new transcription starts.
 */
internal suspend fun RecordingAudioViewModel.transcribeAgainCapture(
    id: SpeechModelId,
    replaced: Ref.BooleanRef,
) = activeRecorder.current.runUntilCapture(
    { if (!replaced.element) stoppedForRecording() },
    {
        // The old error and options are cleared before transcribe starts, so only the progress for
        // id shows.
        _uiState.update {
            it.copy(
                error = null,
                transcription = TranscriptionProgress(id),
                transcribeChoice = null,
            )
        }
        // Once the flag is raised, the stop callback skips stoppedForRecording.
        transcribe(id) { replaced.element = true }
    },
)
