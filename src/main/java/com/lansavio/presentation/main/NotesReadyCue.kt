package com.lansavio.presentation.main

/**
 * Signals that the notes for a session are ready.
 */
fun interface NotesReadyCue {
    /**
     * As a fun interface, a lambda taking the session id can implement this.
     */
    fun notesReady(sessionId: String)
}
