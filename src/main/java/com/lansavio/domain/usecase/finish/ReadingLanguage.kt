package com.lansavio.domain.usecase.finish

import com.lansavio.domain.language.NotesLanguageResolver
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.TranscriptionSession

/**
 * Output languages taken as they are for real-time translations; anything else is resolved.
 */
private val APP_LANGUAGES: Set<kotlin.String> = setOf("en", "de")

suspend fun readingLanguage(
    resolver: NotesLanguageResolver,
    session: TranscriptionSession,
    text: kotlin.String,
): kotlin.String {
    // Real-time translation into en or de returns that language unresolved.
    session.outputLanguage
        ?.takeIf { session.mode == RecordingMode.REAL_TIME_TRANSLATION && it in APP_LANGUAGES }
        ?.let { return it }

    // A null output language or any other mode falls through to resolve.
    return resolver.resolve(session.id, text)
}
