package com.lansavio.domain.repository

import com.lansavio.domain.model.CaptureLanguage
import com.lansavio.domain.model.CaptureState
import com.lansavio.domain.model.RecordingAudio
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.model.SpokenLine
import com.lansavio.domain.model.TranscriptionSegment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Speech-recognition lifecycle and audio capture for a recording: live streaming, its state and
 * audio level, model load/release, and transcription of recorded audio.
 */
interface SttRepository {
    /**
     * Not suspending: it hands back the flow at once. Callers that pass no language capture in
     * ENGLISH_OR_GERMAN.
     */
    fun startStreaming(
        sessionId: String,
        keepAudio: Boolean,
        language: CaptureLanguage = CaptureLanguage.ENGLISH_OR_GERMAN,
    ): Flow<TranscriptionSegment>
    /**
     * Suspending, unlike startStreaming, so a caller can wait for the stop to finish.
     */
    suspend fun stopStreaming()
    /**
     * A StateFlow, so a new collector sees the current capture state at once.
     */
    fun getCaptureState(): StateFlow<CaptureState>
    val captureState: StateFlow<CaptureState> get() = getCaptureState()
    /**
     * Whether the live model is currently loaded. Defaulted so a fake that never loads one
     * needs no wiring.
     */
    val liveModelLoaded: StateFlow<Boolean> get() = MutableStateFlow(false)
    /**
     * Has no default, unlike liveModelLoaded, so every implementation, fakes included, must supply
     * it.
     */
    val audioLevel: StateFlow<Float>

    /** Memory change, in bytes, of the live model's last load or release. Defaulted to `0`
     *  so a fake that measures nothing needs no wiring. */
    fun liveModelGrowthBytes(): Long = 0L
    /** Load the model. */
    suspend fun initialize(): Result<Unit>
    /** Free the loaded model. */
    suspend fun releaseModel()
    /**
     * Run the transcriber with [model] over a recording's [audio], reporting progress through
     * [onProgress]. [language] is the language code to transcribe in.
     */
    suspend fun transcribeAudio(
        audio: RecordingAudio,
        model: SpeechModelId,
        language: String,
        onProgress: (Float) -> Unit,
    ): List<SpokenLine>

    /**
     * Could any speech have been heard during the current capture?
     */
    fun mayHaveHeardSpeech(): Boolean
}
