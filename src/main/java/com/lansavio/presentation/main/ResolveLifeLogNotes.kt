package com.lansavio.presentation.main

/**
 * Resolves the notes language for the life log text of the current session.
 */
internal suspend fun MainViewModel.resolveLifeLogNotes(text: String): String = notesLanguage.resolve(sessionId, text)
