package com.lansavio.domain.usecase.transcription

import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.repository.SpeechModelRepository
import com.lansavio.domain.repository.TranscriptionRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

/**
 * Steers a recording session to a new language.
 *
 * [offered] and [allows] are kept on the companion so every surface reads
 * them off the one definition: [offered] answers whether there is anything to
 * steer at, [allows] whether a given language may be chosen for a mode.
 *
 * The model download check runs before the language is written, so a refusal
 * leaves the session untouched.
 */
class ChangeRecordingLanguageUseCase(
    private val transcriptionRepository: TranscriptionRepository,
    private val speechModels: SpeechModelRepository,
) {

    sealed interface Outcome {
        /** The change was applied. */
        data class Changed(val language: RecordingLanguage) : Outcome

        /** Already what was chosen; nothing to do. */
        data object Unchanged : Outcome

        /** The change doesn't fit the session, its model is missing, or the write was refused. */
        data object Refused : Outcome

        /** Applying the change threw unexpectedly; the UI should surface it. */
        data class Failed(val cause: Exception) : Outcome
    }

    /**
     * Changes the language of a session that is still recording, and points
     * its transcript model at the language's live model.
     */
    suspend fun whileRecording(sessionId: String, language: RecordingLanguage): Outcome =
        change(sessionId, language, transcriptByItsModel = true)

    /**
     * Changes the language of a session from its page. Only the language is
     * stored; the transcript model stays as it is.
     */
    suspend fun onPage(sessionId: String, language: RecordingLanguage): Outcome =
        change(sessionId, language, transcriptByItsModel = false)

    private suspend fun change(
        sessionId: String,
        language: RecordingLanguage,
        transcriptByItsModel: Boolean,
    ): Outcome = try {
        // A missing session has nothing to steer and is treated as a refusal.
        val session = transcriptionRepository.getSession(sessionId).first()
        // Checked before the equality test, so a language the mode disallows is Refused even if
        // the session already has it.
        if (session == null || !allows(session.mode, language)) {
            Outcome.Refused
        } else if (session.language == language) {
            Outcome.Unchanged
        } else {
            // On the page, only Malayalam needs its live model installed; any other language is
            // written without the check.
            if (needsItsModel(language, transcriptByItsModel) &&
                !speechModels.isInstalled(language.liveModel)
            ) {
                Outcome.Refused
            } else {
                // A failed Result is rethrown here and ends as Failed; a successful false means
                // the write was refused.
                val changed = transcriptionRepository
                    .setLanguage(sessionId, language)
                    .getOrThrow()
                if (!changed) {
                    Outcome.Refused
                } else {
                    // Runs only after the language was written; if this throws, the language stays
                    // changed yet the outcome is Failed.
                    if (transcriptByItsModel) {
                        transcriptionRepository
                            .setTranscriptModel(sessionId, language.liveModel.id)
                    }
                    Outcome.Changed(language)
                }
            }
        }
    } catch (e: CancellationException) {
        // Cancellation must propagate rather than turn into an outcome.
        throw e
    } catch (e: Exception) {
        Outcome.Failed(e)
    }

    /**
     * Whether the language's live model must be installed before the change:
     * always while recording, and on the page only for Malayalam.
     */
    private fun needsItsModel(
        language: RecordingLanguage,
        whileRecording: Boolean,
    ): Boolean = whileRecording || language == RecordingLanguage.MALAYALAM

    /**
     * A null mode refuses every language; in real-time translation only languages that write live
     * notes are allowed.
     */
    companion object {
        /** Whether the session has a mode, and so a language to steer at all. */
        fun offered(mode: RecordingMode?): Boolean = mode != null

        /** Whether [language] may be offered on a session of [mode]. */
        fun allows(mode: RecordingMode?, language: RecordingLanguage): Boolean = offered(mode) &&
            (mode != RecordingMode.REAL_TIME_TRANSLATION || language.writesLiveNotes)
    }
}
