/*
 * Picks the language for a session's notes. A fixed setting short-circuits to a Malayalam check
 * only; with AUTO the session is read, the stored language of translation sessions is ignored, the
 * text is detected, a supported detection may be saved to the session, and
 * NotesLanguageChoice.choose ranks detected, stored and device languages.
 */
package com.lansavio.domain.language

import com.lansavio.domain.model.NotesLanguage
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.TranscriptionRepository
import kotlinx.coroutines.flow.first
import java.util.Locale

/** Resolves the notes language for a session's text. */
class NotesLanguageResolver(
    private val settingsRepository: SettingsRepository,
    private val transcriptionRepository: TranscriptionRepository,
    private val deviceLanguage: () -> String = { Locale.getDefault().language },
) {
    suspend fun resolve(sessionId: String, text: String): String {
        val setting = settingsRepository.settings.first().notesLanguage
        if (setting != NotesLanguage.AUTO) {
            // With a fixed setting only Malayalam text overrides it.
            val detected = "ml".takeIf { LanguageDetector.isMalayalam(text) }
            // Malayalam text passes "ml", which choose maps to "en" before consulting the setting;
            // other text gets the setting's language.
            return NotesLanguageChoice.choose(setting, detected, stored = null, device = null)
        }
        // A missing session leaves the stored language null and skips saving.
        val session = transcriptionRepository.getSession(sessionId).first()
        // Translation sessions keep no notes language.
        val sessionLanguage = session
            ?.takeIf { it.mode != RecordingMode.REAL_TIME_TRANSLATION }
            ?.outputLanguage
            ?.takeIf { it.isNotBlank() }
        val detected = NotesLanguageChoice.detect(text)
        // Store a supported detected language once, when the session has none yet.
        if (detected != null && NotesLanguageChoice.writesIn(detected) &&
            sessionLanguage == null && session != null && session.mode != RecordingMode.REAL_TIME_TRANSLATION
        ) {
            // sessionLanguage was read earlier, so this saved value only affects later calls.
            transcriptionRepository.setOutputLanguageIfUnset(sessionId, detected)
        }
        return NotesLanguageChoice.choose(
            setting,
            detected,
            sessionLanguage,
            deviceLanguage(),
        )
    }
}
