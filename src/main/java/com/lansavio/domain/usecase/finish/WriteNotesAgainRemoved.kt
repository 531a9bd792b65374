package com.lansavio.domain.usecase.finish

import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.domain.repository.TranscriptionRepository

/**
 * Replaces the session's remade insights with an empty list, keeping the session's insight strategy.
 */
private fun notesAgainRemoved(
    transcriptionRepository: TranscriptionRepository,
    session: TranscriptionSession,
): suspend (kotlinx.coroutines.CoroutineScope) -> kotlin.Result<kotlin.Boolean> =
    {
        transcriptionRepository.replaceInsightsMadeAgain(
            session.id,
            emptyList(),
            session.insightStrategy,
        )
    }
