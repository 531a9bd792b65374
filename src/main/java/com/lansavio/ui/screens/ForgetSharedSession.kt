package com.lansavio.ui.screens

import android.content.Context

import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.ui.export.MarkdownExport

/**
 * Forgets the file this session was last shared as.
 *
 * @param context Used to reach the app.
 * @param session The session whose entry to forget.
 */
internal suspend fun forgetSharedSession(context: Context, session: TranscriptionSession) {
    // Only the session's id is passed, so the entry is found by id alone.
    MarkdownExport.forgetShared(context, session.id)
}
