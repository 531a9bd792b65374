/*
 * Turns a RecordTarget plus AppSettings into the mode, category id, output language and insight
 * strategy a recording starts with. The life-log category is checked first and overrides every
 * other choice: it always records as real-time translation into
 * RecordTargets.LIFE_LOG_TARGET_LANGUAGE with a real-time insight strategy.
 */
package com.lansavio.domain.model

/**
 * What starting a recording actually needs, derived from the target. A `@category`
 * record, a `#translate`, and a plain voice note all start the same way; they differ
 * only in these values.
 */
data class RecordRequest(
    val mode: RecordingMode,
    val categoryId: String?,
    val outputLanguage: String?,
    val insightStrategy: InsightStrategy
) {
    companion object {
        private val TRANSLATION_TARGETS = setOf("en", "de")

        /**
         * Falls back to "en" for any language outside the supported set, so "fr" gives "en" while
         * "de" stays "de".
         */
        fun translationTarget(language: String): String =
            if (language in TRANSLATION_TARGETS) language else "en"

        fun of(target: RecordTarget, settings: AppSettings): RecordRequest {
            // Null for Translate and VoiceNote, so lifeLog is false for them.
            val category = (target as? RecordTarget.Category)?.category
            val lifeLog = RecordTargets.isLifeLog(category?.id, category?.name)
            val mode = when {
                lifeLog -> RecordingMode.REAL_TIME_TRANSLATION
                target is RecordTarget.Translate -> RecordingMode.REAL_TIME_TRANSLATION
                target is RecordTarget.VoiceNote -> RecordingMode.SIMPLE_LISTENING
                target is RecordTarget.Category -> target.category.mode
                else -> throw NoWhenBranchMatchedException()
            }

            return RecordRequest(
                mode = mode,
                categoryId = category?.id,
                outputLanguage = when {
                    lifeLog -> RecordTargets.LIFE_LOG_TARGET_LANGUAGE
                    // Only translation recordings get an output language; a category whose own
                    // mode is not translation gets null.
                    mode != RecordingMode.REAL_TIME_TRANSLATION -> null
                    else -> translationTarget(settings.translationTargetLanguage)
                },
                insightStrategy = when {
                    lifeLog -> InsightStrategy.REAL_TIME
                    else -> settings.insightStrategyFor(mode)
                }
            )
        }
    }
}
