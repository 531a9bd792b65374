package com.lansavio.domain.usecase.stt

import com.lansavio.domain.language.LanguageDetector
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.model.TranscriptionSegment

/**
 * The pure judgement over speech models: which can hear a recording's language, how long each takes on this
 * device, and whether it can run at all right now.
 */
object SpeechModelChoice {
    /** Headroom demanded beyond the model's own weight: 600 MiB. */
    const val MEMORY_MARGIN_BYTES: Long = 600L * 1024 * 1024

    private const val MS_PER_SECOND = 1_000L

    /**
     * This is read once when the object initialises, and every Malayalam check below compares
     * against it.
     */
    private val MALAYALAM_MODEL = RecordingLanguage.MALAYALAM.liveModel

    /**
     * There is no else branch, so a new SpeechModelId will not compile until both timing tables
     * cover it.
     */
    internal fun transcribeTime(model: SpeechModelId): TranscribeTime = when (model) {
        SpeechModelId.PARAKEET_V3 -> TranscribeTime(7_000, 90)

        SpeechModelId.COHERE_TRANSCRIBE -> TranscribeTime(18_000, 330)

        SpeechModelId.INDICCONFORMER_ML -> TranscribeTime(3_000, 150)

        // Same figures as Parakeet V3.
        SpeechModelId.PARAKEET_V2_EN -> TranscribeTime(7_000, 90)
    }

    /** The same models' timings when the recording is transcribed in the background. */
    internal fun backgroundTranscribeTime(model: SpeechModelId): TranscribeTime = when (model) {
        SpeechModelId.PARAKEET_V3 -> TranscribeTime(11_000, 570)

        SpeechModelId.PARAKEET_V2_EN -> TranscribeTime(11_000, 540)

        // Same figures as Parakeet V3.
        SpeechModelId.INDICCONFORMER_ML -> TranscribeTime(11_000, 570)

        SpeechModelId.COHERE_TRANSCRIBE -> TranscribeTime(38_000, 1_600)
    }

    /** True for a model that cannot run live: the one whose footprint the memory budget counts. */
    fun isLarge(model: SpeechModelId): Boolean = !model.runsLive

    /**
     * The model to land on once the recording stops.
     *
     * A Malayalam recording always goes to the Malayalam model. Otherwise a model that cannot hear the
     * recording's language gives null, and a chosen model stays chosen.
     */
    fun afterStopModel(recording: RecordingLanguage, set: SpeechModelId?): SpeechModelId? = when {
        // This is checked first, so a Malayalam recording overrides whatever model is set,
        // including none.
        recording == RecordingLanguage.MALAYALAM -> MALAYALAM_MODEL
        // With no language code, the set model is kept without a check.
        recording.code != null && set != null && !set.understands(recording.code) -> null
        else -> set
    }

    /** True when, among the complete lines containing letters and in time order, a Malayalam line is later
     * followed by a line that is not Malayalam. */
    fun leftMalayalam(lines: List<TranscriptionSegment>): Boolean {
        var inMalayalam = false
        // Lines without letters and incomplete lines are dropped. Once a Malayalam line is seen,
        // the first later non-Malayalam line returns true.
        lines.filter { it.isComplete() && it.text.any(Char::isLetter) }.sortedBy { it.timestamp }.forEach { line ->
            if (LanguageDetector.isMalayalam(line.text)) inMalayalam = true else if (inMalayalam) return true
        }
        return false
    }

    /** The language code to hand the transcriber: always "ml" for the Malayalam model; for any other model
     * the spoken code, except "ml", which becomes null. */
    fun languageFor(model: SpeechModelId, spoken: String?): String? = when {
        // The order matters: only the Malayalam model is ever given "ml".
        model == MALAYALAM_MODEL -> "ml"
        spoken == "ml" -> null
        else -> spoken
    }

    /** True when a recording in [mode] may be transcribed by this model: the Malayalam model is barred from
     * real-time translation. */
    fun mayTranscribe(model: SpeechModelId, mode: RecordingMode?): Boolean =
        model != MALAYALAM_MODEL || mode != RecordingMode.REAL_TIME_TRANSLATION

    /**
     * True when this model transcribes [recording] as another language than the recording's, or when the
     * transcript is not already in the recording's language.
     */
    fun makesTextAgain(model: SpeechModelId, recording: RecordingLanguage, transcriptInLanguage: Boolean): Boolean =
        RecordingLanguage.transcribedBy(model, recording) != recording || !transcriptInLanguage

    /**
     * The checks run in order: install first, then language. Small models are Ready whatever the
     * AI model or free memory; only large ones are held back by either.
     */
    fun readiness(
        model: SpeechModelId,
        language: String?,
        installed: Boolean,
        sizeBytes: Long,
        aiModelLoaded: Boolean,
        availableBytes: Long,
    ): ModelReadiness = when {
        !installed -> ModelReadiness.NotInstalled
        !model.understands(language) -> ModelReadiness.WrongLanguage
        !isLarge(model) -> ModelReadiness.Ready
        aiModelLoaded -> ModelReadiness.AiModelLoaded
        // Only strictly less fails. A 1 GiB model needs 1,073,741,824 + 629,145,600 =
        // 1,702,887,424 bytes free.
        availableBytes < MEMORY_MARGIN_BYTES + sizeBytes -> ModelReadiness.NotEnoughMemory
        else -> ModelReadiness.Ready
    }

    /** The time this model needs for [audioMs] of audio: a fixed cost plus a per-second rate, rounded up to
     * the next millisecond. */
    fun estimatedMs(model: SpeechModelId, audioMs: Long, background: Boolean = false): Long {
        val time = if (background) backgroundTranscribeTime(model) else transcribeTime(model)
        // Negative audio counts as zero. This is ceiling division: with fixedMs 7,000 and 90 ms
        // per audio second, 1,501 ms of audio gives 90 × 1,501 = 135,090, plus 999, over 1,000 is
        // 136, so 7,136 ms.
        return time.fixedMs + (time.msPerAudioSecond * audioMs.coerceAtLeast(0) + MS_PER_SECOND - 1) / MS_PER_SECOND
    }

    /**
     * The menu rows for a recording in [language]: the installed models that can hear it, each with what
     * blocks it and how long it takes. Pure over injected size and free memory.
     */
    fun options(
        language: String?,
        installed: Set<SpeechModelId>,
        sizeBytes: (SpeechModelId) -> Long,
        aiModelLoaded: Boolean,
        availableBytes: Long,
        audioMs: Long,
        current: SpeechModelId?,
        mode: RecordingMode? = null,
        recording: RecordingLanguage = RecordingLanguage.ENGLISH_OR_GERMAN,
        transcriptInLanguage: Boolean = true,
    ): List<TranscribeOption> = SpeechModelId.entries
        .filter { it in installed && it.understands(languageFor(it, language)) && mayTranscribe(it, mode) }
        .map { model ->
            TranscribeOption(
                model = model,
                readiness = readiness(
                    model,
                    languageFor(model, language),
                    true,
                    sizeBytes(model),
                    aiModelLoaded,
                    availableBytes,
                ),
                estimatedMs = estimatedMs(model, audioMs),
                madeTranscript = model == current,
                changesLanguage = RecordingLanguage.transcribedBy(model, recording) != recording,
                makesTextAgain = makesTextAgain(model, recording, transcriptInLanguage),
            )
        }
}
