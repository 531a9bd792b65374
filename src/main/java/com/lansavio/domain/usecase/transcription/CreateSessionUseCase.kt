/*
 * Creates a new transcription session by handing its settings to
 * TranscriptionRepository.createSession and returning that call's Result unchanged, with blank
 * optional text fields passed on as null.
 */
package com.lansavio.domain.usecase.transcription

import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.domain.repository.TranscriptionRepository

class CreateSessionUseCase(
    private val transcriptionRepository: TranscriptionRepository,
) {

    /**
     * With no arguments this asks for a simple-listening session with real-time insights and
     * English-or-German language, and no name, topic, category, zone or output language.
     */
    suspend operator fun invoke(
        name: String? = null,
        mode: RecordingMode = RecordingMode.SIMPLE_LISTENING,
        outputLanguage: String? = null,
        insightStrategy: InsightStrategy = InsightStrategy.REAL_TIME,
        topic: String? = null,
        categoryId: String? = null,
        zoneId: String? = null,
        language: RecordingLanguage = RecordingLanguage.ENGLISH_OR_GERMAN,
    ): Result<TranscriptionSession> {
        // A name of "  " reaches the repository as null, not as a blank string; outputLanguage is
        // passed through as given, even when blank.
        return transcriptionRepository.createSession(
            name = name?.takeIf { it.isNotBlank() },
            mode = mode,
            outputLanguage = outputLanguage,
            insightStrategy = insightStrategy,
            topic = topic?.takeIf { it.isNotBlank() },
            categoryId = categoryId?.takeIf { it.isNotBlank() },
            zoneId = zoneId?.takeIf { it.isNotBlank() },
            language = language,
        )
    }
}
