package com.lansavio.presentation.main

/**
 * Resolves the notes language for the insights text of the current session.
 */
internal suspend fun MainViewModel.resolveInsightNotes(text: String): String = notesLanguage.resolve(sessionId, text)
