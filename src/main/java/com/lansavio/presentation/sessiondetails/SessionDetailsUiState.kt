package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.finish.FinishingStatus
import com.lansavio.domain.finish.FinishingStatus.Phase.RUNNING
import com.lansavio.domain.finish.FinishingStatus.Phase.WAITING
import com.lansavio.domain.finish.FinishingStatus.Phase.WAITS_FOR_MODEL
import com.lansavio.domain.finish.FinishingStatus.Phase.WAITS_FOR_RECORDING
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.usecase.finish.FinishStep
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.RecordingCategory
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.SessionWithDetails
import com.lansavio.domain.model.Todo
import com.lansavio.domain.usecase.llm.RewriteNotesUseCase
import com.lansavio.domain.usecase.transcription.ChangeRecordingLanguageUseCase
import com.lansavio.domain.usecase.transcription.ChangeRecordingTypeUseCase

/** Splits text into words on runs of whitespace. */
private val WHITESPACE = Regex("\\s+")

/**
 * True when the live finishing [status] may still produce a note. Deliberate
 * only: every phase and step is named, with no wildcard branch.
 */
internal fun FinishingStatus.notesAhead(): Boolean =
    when (phase) {
        // The note pass may still run once its waits clear.
        WAITING, WAITS_FOR_RECORDING -> true
        // Only a session that has notes to gather gets them.
        WAITS_FOR_MODEL -> !noNotes
        RUNNING ->
            when (step) {
                // Every step up to and including Notes may still lead to a note.
                FinishStep.Transcript, FinishStep.Lines, FinishStep.Reading, FinishStep.Notes -> true
                // These steps cannot produce a note, so none is ahead.
                FinishStep.Name, FinishStep.Todos, FinishStep.Map -> false
                // A run with no step reported yet still counts as able to produce a note.
                null -> true
            }
    }

/**
 * Whether the complete segments carry at least 20 words.
 */
internal fun List<TranscriptionSegment>.holdsWordsForNotes(): Boolean =
    this
        .asSequence()
        .filter { it.isComplete }
        .sumOf { segment ->
            segment.text.split(WHITESPACE).count { it.isNotEmpty() }
        } >= 20

/**
 * True while the line pass may still write fresh lines. Deliberate only: every
 * phase and step is named, with no wildcard branch.
 */
internal fun FinishingStatus.mayReplaceLines(): Boolean =
    when (phase) {
        // Nothing has started: the first pass may still write.
        WAITING, WAITS_FOR_RECORDING -> true
        // Unlike notesAhead, this phase never counts as writing lines, whatever noNotes holds.
        WAITS_FOR_MODEL -> false
        RUNNING ->
            when (step) {
                // The line pass itself: it may still be writing its lines.
                FinishStep.Transcript, FinishStep.Lines -> true
                // A run with no step reported yet is treated as possibly still writing lines.
                null -> true
                // Lines are done.
                FinishStep.Reading, FinishStep.Notes, FinishStep.Name, FinishStep.Todos, FinishStep.Map -> false
            }
    }

/** Everything the screen paints: the recording, its failure, and what the sheets and tabs are showing. */
data class SessionDetailsUiState(
    val sessionDetails: SessionWithDetails? = null,
    val error: DetailsError? = null,
    val highlightId: String? = null,
    /** The tab to open on; null asks for none. */
    val openingTab: Int? = null,
    val notesAi: NotesAi? = null,
    val showRename: Boolean = false,
    val showDeleteConfirmation: Boolean = false,
    val deleting: Boolean = false,
    val showRewriteConfirm: Boolean = false,
    val editingSegment: TranscriptionSegment? = null,
    val editingInsight: LlmInsight? = null,
    val rewrite: RewriteProgress? = null,
    val finishing: FinishingStatus? = null,
    /** Whether the AI model is held by someone or a finish is running; see [withAi]. */
    val aiBusy: Boolean = false,
    /** Whether the running AI work is a finish. */
    val aiFinishing: Boolean = false,
    /** The to-dos of this recording. */
    val todos: RecordingTodos = RecordingTodos(),
    /** Whether [todos] has had its first answer. */
    val todosLoaded: Boolean = false,
    /** The to-do being looked at, or null. */
    val openTodo: Todo? = null,
    /** The running to-do search, or null. */
    val todoSearch: TodoSearch? = null,
    /** The categories recordings can be filed under. */
    val categories: List<RecordingCategory> = emptyList(),
    val malayalamOnPhone: Boolean = false,
) {
    /** The number of open to-dos. */
    val keptTodos: Int get() = todos.open.size

    /** Whether the running finish still has notes to write for the words of this recording. */
    val notesToCome: Boolean
        get() = notesAi == NotesAi.Ready &&
            finishing?.let { it.notesAhead() && !it.noNotes } == true &&
            sessionDetails?.segments?.holdsWordsForNotes() == true

    /**
     * Whether the Notes are shown writing themselves: notes are coming, no rewrite runs and no
     * insights exist yet.
     */
    val showsWritingNotes: Boolean
        get() = notesToCome &&
            this.rewrite == null &&
            this.sessionDetails?.insights.isNullOrEmpty()

    /** Whether transcript lines may be edited: not while the finish may still replace them. */
    val canEditTranscript: Boolean
        get() = this.finishing?.mayReplaceLines() != true

    /** Whether notes may be edited: not while the finish still has notes to write. */
    val canEditNotes: Boolean
        get() = this.finishing?.notesAhead() != true

    /** Whether the finish is waiting for the model. */
    val waitsForModel: Boolean
        get() = this.finishing?.phase == FinishingStatus.Phase.WAITS_FOR_MODEL

    /** Whether AI work started now would have to wait for the busy model. */
    fun aiWaits(transcribing: Boolean): Boolean =
        aiBusy && rewrite == null && todoSearch == null && !transcribing

    /** Whether writing the Notes can be offered: not for translations or too little text. */
    fun offersWriteNotes(transcribing: Boolean): Boolean {
        // No recording loaded means nothing to write notes for.
        val details = sessionDetails ?: return false
        // The cheap readiness check runs before the text is measured.
        return offersAiWork(transcribing) &&
            details.session.mode != RecordingMode.REAL_TIME_TRANSLATION &&
            RewriteNotesUseCase.hasEnoughText(details.segments)
    }

    /** How writing the Notes is offered. */
    fun writeNotesOffer(transcribing: Boolean): AiOffer = when {
        // Checked before waiting, so a busy model never turns a hidden offer into a waiting one.
        !offersWriteNotes(transcribing) -> AiOffer.NONE
        // offersWriteNotes already required no rewrite, no to-do search and no transcribing, so
        // here this only asks whether the model is busy.
        aiWaits(transcribing) -> AiOffer.WAITS
        else -> AiOffer.READY
    }

    /** Whether finding again can be offered: some complete segment has text. */
    fun offersFindAgain(transcribing: Boolean): Boolean {
        // No recording loaded means nothing to search.
        val details = sessionDetails ?: return false
        // Segments still in progress or holding only blank text do not count; a recording with no
        // segments is never offered.
        return offersAiWork(transcribing) &&
            details.segments.any { it.isComplete && it.text.isNotBlank() }
    }

    /** Whether AI work can be offered: the notes AI is ready and nothing else runs. */
    private fun offersAiWork(transcribing: Boolean): Boolean =
        notesAi == NotesAi.Ready && rewrite == null && todoSearch == null && !transcribing

    /** Whether the text can be made again; translations are left out. */
    val makesTextAgain: Boolean
        get() = notesAi == NotesAi.Ready &&
            sessionDetails?.session?.mode?.let { it != RecordingMode.REAL_TIME_TRANSLATION } == true

    /** The category actually applied to this recording, found among its choices. */
    val recordingAs: RecordingCategory?
        get() = sessionDetails?.session?.categoryId
            ?.let { current -> categories.firstOrNull { category -> category.id == current } }

    /** The types this recording can be changed to. */
    val typeChoices: List<RecordingCategory>
        get() = ChangeRecordingTypeUseCase.choices(sessionDetails?.session?.mode, categories)

    /** Whether a type change here writes the Notes again from the transcript. */
    val changeRewritesNotes: Boolean
        get() = sessionDetails?.let { details ->
            notesAi == NotesAi.Ready &&
                details.session.mode != RecordingMode.REAL_TIME_TRANSLATION &&
                RewriteNotesUseCase.hasEnoughText(details.segments)
        } ?: false

    /** Whether changing to the choice with that id would write the Notes again. */
    fun rewritesNotesFor(categoryId: String): Boolean {
        // A recording with no mode never counts as rewriting.
        val current = sessionDetails?.session?.mode ?: return false
        // An id that matches no known category never counts as rewriting.
        val mode = categories.firstOrNull { it.id == categoryId }?.mode ?: return false
        // Only a choice whose mode differs from the recording's rewrites; another category with
        // the same mode keeps the Notes.
        return changeRewritesNotes && mode != current
    }

    /** Whether any choice in the menu writes the Notes again. */
    val someChangeRewritesNotes: Boolean
        get() = typeChoices.any { rewritesNotesFor(it.id) }

    /**
     * How changing this recording's type is offered: not at all when it would change nothing,
     * waiting while a finish runs or the model is busy.
     */
    fun changeTypeOffer(transcribing: Boolean): AiOffer {
        // Without a loaded recording there is nothing to change, so nothing is offered.
        val recording = sessionDetails?.session ?: return AiOffer.NONE
        // A running rewrite, to-do search or transcription hides the offer altogether instead of
        // making it wait.
        if (rewrite != null || todoSearch != null || transcribing) return AiOffer.NONE
        // Nothing would change when every choice is the category already applied and the language
        // cannot change; an empty choice list counts as that too.
        val noEffect = typeChoices.all { it.id == recording.categoryId } && !changesLanguage
        return when {
            noEffect -> AiOffer.NONE
            // A running finish makes the offer wait even while the model is free. Past the early
            // return, aiWaits reduces to aiBusy alone.
            finishing != null || aiWaits(transcribing) -> AiOffer.WAITS
            else -> AiOffer.READY
        }
    }

    /** Whether the language of this recording can be changed. */
    val changesLanguage: Boolean
        get() = ChangeRecordingLanguageUseCase.offered(sessionDetails?.session?.mode)

    /** Whether a type change has to wait for a finish to end. */
    val changeTypeWaitsForFinishing: Boolean
        get() = finishing != null || aiFinishing

    /** Whether the running transcript step can be skipped and is not being skipped already. */
    val canSkipTranscript: Boolean
        get() = finishing?.let { status ->
            status.phase == FinishingStatus.Phase.RUNNING &&
                status.step == FinishStep.Transcript &&
                status.transcript?.skipping != true
        } ?: false

    /** Copies the state with who holds the AI model and whether a finish runs. */
    fun withAi(holder: String?, finishing: Boolean): SessionDetailsUiState =
        copy(
            aiBusy = holder != null || finishing,
            aiFinishing = finishing || holder == "finisher",
        )
}
