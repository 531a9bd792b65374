package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.model.AudioEncoding
import com.lansavio.domain.model.RecordingAudio
import com.lansavio.domain.usecase.stt.TranscribeOption

/** What the screen needs to know about the audio recording (when there is one). */
data class RecordingAudioUiState(
    val audio: RecordingAudio? = null,
    /** Whether a speech model is set — transcribing is impossible without one. */
    val speechModel: Boolean = false,
    /** Whether the recorder is busy with this recording. */
    val recorderBusy: Boolean = false,
    /** Whether the AI engine is busy with another action. */
    val aiBusy: Boolean = false,
    /** The transcribe choices offered, if any. */
    val transcribeChoice: List<TranscribeOption>? = null,
    /** Set while the audio is being turned into text. */
    val transcription: TranscriptionProgress? = null,
    val error: AudioError? = null,
) {
    /** The transcribe item is offered only when there is a file, a model, nothing holding the recorder, and the
     * row isn't already mid-job. */
    val offersTranscribe: Boolean
        get() = audio != null && speechModel && !recorderBusy && transcription == null

    /** Whether a new transcription may start right now — the same conditions but no other action on the engine. */
    val canTranscribe: Boolean get() = offersTranscribe && !aiBusy

    /** The size worth showing, or `null` when it isn't positive (or there is no file) — unknown, not zero. */
    val sizeBytes: Long?
        get() = audio?.sizeBytes?.takeIf { it > 0 }

    /** Whether the saved copy is the compressed format. */
    val compressed: Boolean get() = audio?.encoding == AudioEncoding.AAC
}
