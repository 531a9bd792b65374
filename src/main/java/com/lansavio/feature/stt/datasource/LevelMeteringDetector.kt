package com.lansavio.feature.stt.datasource

/** A [VoiceDetector] that records in [level] the level of each window fed to it while speech is on. */
class LevelMeteringDetector(private val detector: VoiceDetector, private val level: SpeechLevel) : VoiceDetector by detector {
    override fun acceptWaveform(samples: FloatArray) {
        detector.acceptWaveform(samples)
        if (detector.isSpeechDetected()) level.record(levelDbfs(samples))
    }
}
