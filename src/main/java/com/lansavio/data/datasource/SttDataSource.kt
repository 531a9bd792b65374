package com.lansavio.data.datasource

import com.lansavio.data.audio.RecordingAudioFiles
import com.lansavio.domain.model.CaptureLanguage
import com.lansavio.domain.model.CaptureState
import com.lansavio.domain.model.SpeechModelId
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Data source interface for offline speech-to-text.
 */
interface SttDataSource {
    /**
     * As a StateFlow it always holds a current value, and a new collector gets the latest one at
     * once.
     */
    val captureState: StateFlow<CaptureState>
    /**
     * Current input level while recording; like [captureState] it always has a value to read.
     */
    val audioLevel: StateFlow<Float>

    /**
     * True while the live model is held in memory. Always false by default.
     */
    val liveModelLoaded: StateFlow<Boolean>
        get() = MutableStateFlow(false)

    /**
     * The live model's [SpeechModelId] when it is held in memory, else null.
     */
    val liveModelInMemory: SpeechModelId?
        get() = null

    /**
     * Initialize the recognizer.
     */
    suspend fun initialize(): Result<Unit>

    /**
     * Start audio capture and stream speech-to-text results via Flow.
     *
     * [audio] names the files the recording is written to; null when the audio is not kept.
     */
    fun startRecording(
        audio: RecordingAudioFiles?,
        language: CaptureLanguage = CaptureLanguage.ENGLISH_OR_GERMAN
    ): Flow<RecognitionResult>

    /** True if speech may have been heard during the recording. */
    fun mayHaveHeardSpeech(): Boolean

    /** Offline (non-streaming) transcription of [wav], reporting progress through [onProgress]. */
    suspend fun transcribeFile(
        wav: File,
        model: SpeechModelId,
        language: String,
        onProgress: (Float) -> Unit
    ): List<RecognitionResult>

    /** Stop any active capture. */
    suspend fun stopRecording()

    /** Release the model from memory. */
    suspend fun releaseModel()
}
