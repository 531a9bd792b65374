package com.lansavio.domain.model

/**
 * User-configurable settings.
 */
data class AppSettings(
    /** Auto-trigger interval for the Simple Listening category, in seconds. */
    val simpleListeningIntervalSeconds: Int = 60,
    /** Auto-trigger interval for the Short Meeting category, in seconds. */
    val shortMeetingIntervalSeconds: Int = 60,
    val longMeetingIntervalMinutes: Int = 5,
    /** Auto-trigger interval for the Translation category, in seconds. */
    val translationIntervalSeconds: Int = 30,
    val simpleListeningSystemPrompt: String = "",
    val shortMeetingSystemPrompt: String = "",
    val longMeetingSystemPrompt: String = "",
    /** Per-category system prompt for the Translation category. */
    val translationSystemPrompt: String = "",
    /** Target language code for the Translation category. */
    val translationTargetLanguage: String = com.lansavio.domain.model.SupportedLanguages.DEFAULT.code,
    val notesLanguage: NotesLanguage = NotesLanguage.AUTO,
    /** Which category tile Home defaults to. */
    val homeCategoryId: String = "life-log",
    /** Which per-language Home layout opens by default. */
    val homeLanguage: RecordingLanguage = RecordingLanguage.ENGLISH_OR_GERMAN,
    /** Path to a directly-loaded model file. */
    val llmModelPath: String = "",
    /** Whether on-device LLM generation is enabled. */
    val llmEnabled: Boolean = true,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val llmModelVariant: LlmModelVariant = LlmModelVariant.Q8_0,
    val vibrateOnStartStop: Boolean = true,
    val keepScreenOnWhileRecording: Boolean = true,
    /** Retain the audio files per session. */
    val keepAudio: Boolean = true,
    // null = off, otherwise compress after N days.
    val audioCompressAfterDays: Int? = null,
    // null = off, otherwise delete after N days.
    val audioDeleteAfterDays: Int? = null,
    val savePlace: Boolean = false,
    /** VAD minimum silence duration (seconds). */
    val vadMinSilenceDuration: Float = 0.5f,
    /** VAD maximum speech duration (seconds). */
    val vadMaxSpeechDuration: Float = 20f,
    /** VAD threshold. */
    val vadThreshold: Float = 0.4f,
    // Recording audio source.
    val micSource: MicSource = MicSource.MIC,
    val transcribeAfterStop: SpeechModelId? = null,
    /** Session-start default insight strategy per category. */
    val simpleListeningDefaultStrategy: InsightStrategy = InsightStrategy.REAL_TIME,
    val shortMeetingDefaultStrategy: InsightStrategy = InsightStrategy.REAL_TIME,
    val longMeetingDefaultStrategy: InsightStrategy = InsightStrategy.REAL_TIME,
    val translationDefaultStrategy: InsightStrategy = InsightStrategy.REAL_TIME,
    val memoryConstrainedDetected: Boolean = false,
    // Defaults to Int.MAX_VALUE.
    val conservativeThreadsCharThreshold: Int = Int.MAX_VALUE,
) {
    // These day lists sit apart from the data class fields, so adding an option never changes a
    // stored default.
    companion object {
        /**
         * Values are days for audioCompressAfterDays. The leading null matches that field's "off"
         * meaning, so the list covers disabling as well as every compression age. Example: 14
         * means compress after 14 days.
         */
        val AUDIO_COMPRESS_CHOICES: List<Int?> = listOf(null, 7, 14, 30)
        /**
         * Values are days for audioDeleteAfterDays. Null again stands for off. Nothing here ties a
         * delete age to the compress age, so 15 can sit beside a compress age of 30.
         */
        val AUDIO_DELETE_CHOICES: List<Int?> = listOf(null, 15, 30, 60, 90)
    }
}
