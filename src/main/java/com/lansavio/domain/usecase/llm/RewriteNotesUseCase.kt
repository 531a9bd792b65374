package com.lansavio.domain.usecase.llm

import com.lansavio.domain.language.LanguageDetector
import com.lansavio.domain.language.NotesLanguageChoice
import com.lansavio.domain.model.BatchInsightProgress
import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.NotesLanguage
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.model.TranscriptionSession
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.finish.LinesNeverReadException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Rewrites a session's notes: regenerates every batch insight and the summary together
 * and replaces the session's existing notes with them as one unit.
 *
 * Returns [RewriteOutcome.TooLittle] when the transcript is too thin to write notes about,
 * [RewriteOutcome.Replaced] once the new notes are stored, or a failure.
 */
class RewriteNotesUseCase(
    private val transcriptionRepository: TranscriptionRepository,
    private val settingsRepository: SettingsRepository,
    private val generateBatchInsightUseCase: GenerateBatchInsightUseCase,
    private val loadFinishingModel: LoadFinishingModelUseCase,
) {

    suspend operator fun invoke(
        sessionId: String,
        mayChangeModel: Boolean = true,
        onModel: (FinishingModel) -> Unit = {},
        onProgress: (BatchInsightProgress) -> Unit = {},
        nameAsTopic: Boolean = true,
    ): Result<RewriteOutcome> =
        try {
            // Only the first emission of the session flow is used.
            val session = transcriptionRepository.getSession(sessionId).first()
                ?: return Result.failure(NoSuchElementException("Session not found: $sessionId"))

            val lines = transcriptionRepository.getLinesWithReadings(sessionId)
            // Any never-read line fails the whole rewrite before the transcript is judged or a
            // model is loaded.
            if (lines.hasNeverRead) {
                return Result.failure(LinesNeverReadException())
            }
            val readings = lines.readable
                .filter { it.isComplete }
                .sortedBy { it.timestamp }
            // Checked before the model is loaded, so thin sessions are declined before any work.
            if (!hasEnoughText(readings)) {
                return Result.success(RewriteOutcome.TooLittle)
            }
            val model = when {
                // Without leave to change the model, the live one is used.
                !mayChangeModel -> FinishingModel.Live
                else -> loadFinishingModel()
            }
            onModel(model)

            val notesLanguage = settingsRepository.getSettings().first().notesLanguage
            val parts = mutableListOf<LlmInsight>()
            // The language is judged from the said segments, not from the readings the notes are
            // written from.
            val language = languageFor(
                session = session,
                segments = lines.said.filter { it.isComplete }
                    .sortedBy { it.timestamp },
                setting = notesLanguage,
            )
            // The session name stands in as topic only when there is no topic and nameAsTopic is
            // set.
            val summary = generateBatchInsightUseCase(
                readings,
                sessionId,
                session.mode,
                language,
                session.topic ?: session.name.takeIf { nameAsTopic },
                onProgress,
                { parts.add(it) },
            ).getOrElse { return Result.failure(it) }
            // Checked after generation and before the non-cancellable replace, so a cancelled
            // rewrite stores nothing.
            coroutineContext.ensureActive()
            // Batch parts arrive through the callback in generation order; the summary, when there
            // is one, goes last.
            val insights = parts + listOfNotNull(summary)
            if (insights.isEmpty()) {
                return Result.failure(IllegalStateException("The model wrote no notes"))
            }

            // Not cancellable, so the old notes are never left half-replaced.
            withContext(NonCancellable) {
                transcriptionRepository
                    .replaceInsights(sessionId, insights, InsightStrategy.END_OF_SESSION)
                    .map { RewriteOutcome.Replaced }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the catch below never turns it into a failed result.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }

    companion object {
        const val MIN_TOTAL_CHARS = 200

        /**
         * Whether the complete segments hold at least [MIN_TOTAL_CHARS] characters of
         * trimmed text and at least twenty words.
         */
        fun hasEnoughText(segments: List<TranscriptionSegment>): Boolean {
            // Incomplete segments are dropped here too, since callers may pass any list.
            val texts = segments.filter { it.isComplete }.map { it.text.trim() }
            if (texts.sumOf { it.length } < MIN_TOTAL_CHARS) return false
            // Both bounds must hold: ten words of twenty-one letters each pass the 200-character
            // bound but fail the twenty-word one.
            return texts.sumOf { it.split(WHITESPACE).count(String::isNotEmpty) } >= 20
        }

        /**
         * Which language the notes are written in.
         *
         *  - Translation sessions use the output language.
         *  - A Malayalam transcript is always written up in English.
         *  - A setting naming a language is used as it is.
         *  - Otherwise the detected language decides through [NotesLanguageChoice]; when
         *    nothing is detected, the output language is used if it is English or German.
         */
        internal fun languageFor(
            session: TranscriptionSession,
            segments: List<TranscriptionSegment>,
            setting: NotesLanguage,
        ): String? {
            if (session.mode == RecordingMode.REAL_TIME_TRANSLATION) {
                return session.outputLanguage
            }
            val transcript = segments.joinToString(" ") { it.text }
            // Checked before the setting, which cannot override it.
            if (LanguageDetector.isMalayalam(transcript)) return "en"
            // A null code leaves the choice to detection.
            setting.code?.let { return it }
            NotesLanguageChoice.detect(transcript)?.let { return NotesLanguageChoice.choose(setting, it, null, null) }
            // Yields null when nothing was detected and the output language is neither English nor
            // German.
            return session.outputLanguage.takeIf { it == "en" || it == "de" }
        }

        private val WHITESPACE = Regex("\\s+")
    }
}
