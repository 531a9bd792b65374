package com.lansavio.domain.usecase.finish

import com.lansavio.domain.language.NotesLanguageResolver
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.llm.GenerateBatchInsightUseCase
import com.lansavio.domain.usecase.llm.GenerateFinalInsightUseCase
import com.lansavio.domain.usecase.llm.LoadFinishingModelUseCase
import com.lansavio.domain.usecase.mindmap.MapRecordingUseCase
import com.lansavio.domain.usecase.mindmap.RefreshThemeSummariesUseCase
import com.lansavio.domain.usecase.todo.ExtractSessionTodosUseCase
import com.lansavio.domain.usecase.todo.UntouchedFinds
import com.lansavio.domain.usecase.transcription.AutoNameSessionUseCase

/**
 * untouchedFinds defaults to null, so it can be left out when constructing this class.
 */
class FinishRecordingUseCase(
    private val transcriptionRepository: TranscriptionRepository,
    private val generateFinalInsight: GenerateFinalInsightUseCase,
    private val generateBatchInsight: GenerateBatchInsightUseCase,
    private val autoNameSession: AutoNameSessionUseCase,
    private val extractSessionTodos: ExtractSessionTodosUseCase,
    private val mapRecording: MapRecordingUseCase,
    private val refreshThemeSummaries: RefreshThemeSummariesUseCase,
    private val notesLanguage: NotesLanguageResolver,
    private val loadFinishingModel: LoadFinishingModelUseCase,
    private val betterTranscript: BetterTranscriptStep,
    private val transcriptLines: TranscriptLinesStep,
    private val discardSilentRecording: DiscardSilentRecordingUseCase,
    private val readingStep: ReadingStep,
    private val untouchedFinds: UntouchedFinds? = null,
) {

    companion object {
        /**
         * Together with IDLE_RETRY_MS, 15_000 / 1_000 allows at most 15 waits of this length.
         */
        const val IDLE_RETRY_INTERVAL_MS = 1_000L
        const val IDLE_RETRY_MS = 15_000L

        /**
         * Compiled once here rather than on every use. Splitting " a  b" with it gives ["", "a",
         * "b"], so leading whitespace leaves an empty first element.
         */
        private val WHITESPACE = "\\s+".toRegex()
    }

}
