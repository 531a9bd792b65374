/*
 * Adapts a speech-to-text data source and a recording audio store to the domain repository. Live
 * streaming turns engine results into transcription segments, and file transcription turns timed
 * utterances into spoken lines. Most other members forward straight to the data source. File
 * transcriptions are serialized by a mutex, and temporary decoded copies are cleaned up
 * afterwards.
 */
package com.lansavio.data.repository

import com.lansavio.data.audio.RecordingAudioStore
import com.lansavio.data.config.SpeechModels
import com.lansavio.data.datasource.SttDataSource
import com.lansavio.domain.model.AudioEncoding
import com.lansavio.domain.model.CaptureLanguage
import com.lansavio.domain.model.CaptureState
import com.lansavio.domain.model.RecordingAudio
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.model.SpokenLine
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.repository.SttRepository

import java.io.File

import javax.inject.Inject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SttRepositoryImpl @Inject constructor(
    private val sttDataSource: SttDataSource,
    private val audioStore: RecordingAudioStore
) : SttRepository {

    override suspend fun initialize(): Result<Unit> =
        sttDataSource.initialize()

    override fun startStreaming(
        sessionId: String,
        keepAudio: Boolean,
        language: CaptureLanguage
    ): Flow<TranscriptionSegment> {
        // The recording is only written to the session's audio files when the audio is kept.
        val audioFile = audioStore.files(sessionId)
        val wavOut = if (keepAudio) audioFile else null

        // When the audio is not kept, delete whatever is already stored for this session.
        return sttDataSource.startRecording(wavOut, language).onStart {
            // onStart runs each time the flow is collected, before recording begins, so stale
            // audio is removed before new capture starts. Nothing is deleted when the store
            // returns no files for the session.
            if (!keepAudio) audioFile?.let { audioStore.delete(sessionId) }
        }.map { result ->
            TranscriptionSegment(
                result.id,
                "",
                result.text,
                System.currentTimeMillis(),
                result.isComplete
            )
        }
    }

    override fun mayHaveHeardSpeech(): Boolean = sttDataSource.mayHaveHeardSpeech()

    override suspend fun stopStreaming() {
        sttDataSource.stopRecording()
    }

    override suspend fun releaseModel() {
        sttDataSource.releaseModel()
    }

    /**
     * These getters read the data source's flow on every access rather than caching it here.
     */
    override val audioLevel: StateFlow<Float> get() = sttDataSource.audioLevel

    override val captureState: StateFlow<CaptureState> get() = sttDataSource.captureState

    override val liveModelLoaded: StateFlow<Boolean> get() = sttDataSource.liveModelLoaded

    // Bytes the largest live model needs beyond the live model already in memory.
    override fun liveModelGrowthBytes(): Long {
        // For example, if the largest live model is 500 MB and the loaded one is 200 MB, the
        // result is 300 MB; with nothing loaded it is the full 500 MB.
        val largest = RecordingLanguage.LIVE_MODELS.maxOf { SpeechModels.of(it).bytes }
        val current = sttDataSource.liveModelInMemory ?: return largest
        // Clamping keeps the result at zero, never negative, when the loaded model is at least as
        // large as the largest.
        return (largest - SpeechModels.of(current).bytes).coerceAtLeast(0)
    }

    // One file at a time.
    private val transcribeLock = Mutex()

    /**
     * The lock is held through decoding, transcription and cleanup, so concurrent callers wait
     * their turn.
     */
    override suspend fun transcribeAudio(
        audio: RecordingAudio,
        model: SpeechModelId,
        language: String,
        onProgress: (Float) -> Unit
    ): List<SpokenLine> = transcribeLock.withLock {
        // AAC audio is decoded to a temporary wav copy first, which is deleted afterwards;
        // any other audio is handed to the engine as it is.
        val isAac = audio.encoding == AudioEncoding.AAC
        val wavPath = if (isAac) audioStore.decodedCopy(audio) else File(audio.path)

        try {
            // A segment without a span throws IllegalStateException. The finally block still
            // deletes the copy, and withLock releases the mutex.
            sttDataSource.transcribeFile(wavPath, model, language, onProgress).map { segment ->
                val span = segment.span
                    ?: error("An utterance without its place in the audio")
                SpokenLine(segment.text, span)
            }
        } finally {
            // NonCancellable lets the deletion finish even when the caller was cancelled. A failed
            // delete is not reported.
            if (isAac) withContext(NonCancellable + Dispatchers.IO) { wavPath.delete() }
        }
    }
}
