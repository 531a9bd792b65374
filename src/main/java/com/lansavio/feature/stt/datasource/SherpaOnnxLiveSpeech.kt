/*
 * Builds live speech for one capture from the data source's shared recognizer, decode mutex and
 * VAD. CaptureSpeechModel handles loading and switching models. load readies the model before
 * renewing the VAD and wrapping it as a voice detector. Each decode goes through the source's
 * shared decode path with the current model and optional evidence.
 */
package com.lansavio.feature.stt.datasource

import com.lansavio.domain.model.CaptureLanguage
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.model.VadParameters

/**
 * Live capture speech over the data source's shared recognizer.
 *
 * [load] loads the speech model, then renews the VAD with [vadParameters].
 */
class SherpaOnnxLiveSpeech internal constructor(
    private val source: SherpaOnnxDataSource,
    language: CaptureLanguage,
    capture: LiveCapture,
    keepsAudio: Boolean,
    private val vadParameters: VadParameters,
    private val releasePreviousVad: Boolean,
    private val evidence: SpeechEvidence?,
) : LiveSpeech {
    /**
     * isNewest compares by identity, so only this exact capture object counts as the current one.
     * stopsAtStop holds only when audio is kept and the capture has stopped.
     */
    private val speechModel = CaptureSpeechModel(
        recognizer = source.liveRecognizer,
        language = language,
        decodeLock = source.decodeMutex,
        isNewest = { source.currentCapture === capture },
        stopsAtStop = { keepsAudio && capture.isStopped },
    )

    override suspend fun load(): VoiceDetector {
        speechModel.load()
        return SherpaVoiceDetector(source.renewVad(vadParameters, releasePreviousVad))
    }

    override fun hintPerformance() = source.hintPerformance()

    override fun model(): SpeechModelId = speechModel.model()

    override fun switchDue(): SpeechModelId? = speechModel.switchDue()

    override suspend fun switchTo(model: SpeechModelId): Boolean = speechModel.switchTo(model)

    override suspend fun decode(samples: FloatArray, speed: DecodeSpeed?): String =
        source.decodeShared(samples, speed, model(), evidence)
}
