/*
 * Holds the recorder screen's state as one immutable value and works out what the screen shows
 * from it: the phase, which "record as" changes are open, the AI status and whether the
 * first-recording coach appears. The derived properties build on each other around phase. Type
 * changes, language changes and the coach all require the Recording phase, and phase puts saving
 * or leaving ahead of recording. Changes go through copy, including afterHandOff and
 * afterStartGivenUp, which choose the exit once a save hands off. The companion's microphoneRead
 * folds a permission result into the previous microphone state.
 */
package com.lansavio.presentation.main

import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.DownloadState
import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.LlmInsight
import com.lansavio.domain.model.RecordRequest
import com.lansavio.domain.model.RecordingCategory
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.usecase.transcription.ChangeRecordingLanguageUseCase
import com.lansavio.domain.usecase.transcription.ChangeRecordingTypeUseCase
import com.lansavio.presentation.firstrun.MicrophoneState

data class MainUiState(
    val isRecording: Boolean = false,
    val saving: Boolean = false,
    val splitting: Boolean = false,
    val leaveWhenSaved: Boolean = false,
    val listening: Boolean = false,
    val notesWaiting: Boolean = false,
    val insightStrategy: InsightStrategy = InsightStrategy.REAL_TIME,
    val isInitializing: Boolean = true,
    val isStartingRecording: Boolean = false,
    val microphone: MicrophoneState = MicrophoneState.ALLOWED,
    val completedSegments: List<TranscriptionSegment> = emptyList(),
    val currentPartialSegment: TranscriptionSegment? = null,
    val insights: List<LlmInsight> = emptyList(),
    val settings: AppSettings = AppSettings(),
    val error: RecorderError? = null,
    val llmStatus: LlmStatus = LlmStatus.Loading,
    val recordingDurationMillis: Long = 0,
    val sessionName: String? = null,
    val sessionMode: RecordingMode? = null,
    val sessionCategoryId: String? = null,
    val categories: List<RecordingCategory> = emptyList(),
    val language: RecordingLanguage? = null,
    val malayalamOnPhone: Boolean = false,
    val translationTarget: String? = null,
    val exit: RecorderExit? = null,
    val firstRecordingCoach: Boolean = false,
    val aiModelPending: Boolean = false,
    /** Whether a Quick Record start is in flight for the recorder. */
    val isStarting: Boolean = false,
    /** The speech model's download, while one runs. */
    val sttDownloadState: DownloadState = DownloadState.Idle,
    /** Whether the last Life Log split failed; the recording then goes on. */
    val splitError: Boolean = false,
    /** Where the Life Log was split, in ms of the current recording. */
    val lifeLogBoundariesMs: List<Long> = emptyList(),
    /** The last Life Log note, shown as a cue under the recorder. */
    val cue: LifeLogCue? = null,
) {
    val translatesInto: String?
        get() =
            if (sessionMode == RecordingMode.REAL_TIME_TRANSLATION) {
                // Only real-time translation sessions translate; an explicit translationTarget
                // wins, otherwise the target comes from the settings' language.
                translationTarget ?: RecordRequest.translationTarget(settings.translationTargetLanguage)
            } else {
                null
            }

    /**
     * The category's name comes from recordingAs, so it is null whenever no category matches.
     */
    val isLifeLog: Boolean
        get() = LifeLogLimits.isLifeLog(sessionCategoryId, recordingAs?.name)

    /**
     * Null when sessionCategoryId is null or matches no loaded category.
     */
    val recordingAs: RecordingCategory?
        get() = categories.firstOrNull { it.id == sessionCategoryId }

    val typeChoices: List<RecordingCategory>
        get() = ChangeRecordingTypeUseCase.choices(sessionMode, categories)

    // Changing type only makes sense when some choice differs from the current category.
    val canChangeType: Boolean
        get() =
            phase == RecorderPhase.Recording &&
                typeChoices.any { it.id != sessionCategoryId }

    /**
     * More than one choice is needed, since a single choice could only be the current language.
     */
    val canChangeLanguage: Boolean
        get() =
            phase == RecorderPhase.Recording &&
                language != null &&
                ChangeRecordingLanguageUseCase.offered(sessionMode) &&
                languageChoices.size > 1

    val languageChoices: List<RecordingLanguage>
        get() =
            RecordingLanguage.choices(
                malayalamOnPhone = malayalamOnPhone,
                current = language,
                translates = sessionMode == RecordingMode.REAL_TIME_TRANSLATION,
            )

    val opensRecordAs: Boolean
        get() = canChangeType || canChangeLanguage

    /**
     * A null language counts as live notes on.
     */
    val liveNotesOff: Boolean
        get() = language != null && !language.writesLiveNotes

    val isLeaving: Boolean
        get() = exit != null

    val isFinalizingSession: Boolean
        get() = saving || isLeaving

    /**
     * The order of these checks sets precedence. A session being saved or left reads as Saving
     * even while isRecording is still true. A split in progress still counts as Recording. A
     * refused microphone shows Blocked even during initialization.
     */
    val phase: RecorderPhase
        get() =
            when {
                isFinalizingSession -> RecorderPhase.Saving
                isRecording || splitting -> RecorderPhase.Recording
                microphone != MicrophoneState.ALLOWED || error?.recordingBlocked == true -> RecorderPhase.Blocked
                isInitializing || isStartingRecording -> RecorderPhase.Preparing
                else -> RecorderPhase.Ready
            }

    /**
     * Preparation is due only when AI is enabled but its status is still Off, and never while the
     * session is finalizing.
     */
    val isAiPreparationDue: Boolean
        get() =
            settings.llmEnabled &&
                llmStatus == LlmStatus.Off &&
                !isFinalizingSession

    /**
     * A disabled setting reports Off whatever llmStatus holds; Loading or any ready status gives
     * null.
     */
    val aiProblem: LlmStatus?
        get() = when {
            !settings.llmEnabled -> LlmStatus.Off
            llmStatus == LlmStatus.Off ||
                llmStatus == LlmStatus.Missing ||
                llmStatus == LlmStatus.Unavailable -> llmStatus
            else -> null
        }

    val aiModelComing: Boolean
        get() = aiModelPending && aiProblem == LlmStatus.Missing

    /**
     * The coach appears only during the first COACH_MS of a recording that does not translate. It
     * goes away once COACH_WORDS words have been heard.
     */
    val showsCoach: Boolean
        get() =
            firstRecordingCoach &&
                phase == RecorderPhase.Recording &&
                translatesInto == null &&
                recordingDurationMillis < COACH_MS &&
                !heardWords(COACH_WORDS)

    /**
     * Counts words across completed segments and then the partial one, returning as soon as count
     * is reached. For example, "  c " splits into "", "c" and "", and the empty pieces are
     * dropped, so it adds 1.
     */
    private fun heardWords(
        count: Int,
    ): Boolean {
        var words = 0

        for (segment in allSegments) {
            words += segment.text.split(WHITESPACE).count { it.isNotEmpty() }
            if (words >= count) return true
        }

        return false
    }

    /**
     * startInFlight is checked first, so a pending new start gives REPLACED even if the session
     * was deleted. A deletion gives NOTHING_SAID before leaveWhenSaved is considered.
     */
    fun afterHandOff(
        deleted: Boolean,
        startInFlight: Boolean,
    ): MainUiState =
        copy(
            saving = false,
            exit = when {
                startInFlight -> RecorderExit.REPLACED
                deleted -> RecorderExit.NOTHING_SAID
                leaveWhenSaved -> RecorderExit.BACK
                else -> RecorderExit.HOME
            },
        )

    /**
     * When the pending start is abandoned, REPLACED falls back to HOME; any other exit is kept as
     * is.
     */
    fun afterStartGivenUp(): MainUiState =
        if (exit == RecorderExit.REPLACED) copy(exit = RecorderExit.HOME) else this

    /**
     * The partial segment, if any, goes after the completed ones.
     */
    val allSegments: List<TranscriptionSegment>
        get() = completedSegments + listOfNotNull(currentPartialSegment)

    /**
     * sortedBy is stable, so insights with equal timestamps keep their list order.
     */
    val sortedInsights: List<LlmInsight>
        get() = insights.sortedBy { it.timestamp }

    companion object {
        /**
         * A grant always gives ALLOWED. A refusal changes the state only when it was ALLOWED
         * before, and refusedBefore picks REFUSED_ONCE over NOT_ALLOWED. Otherwise the earlier
         * refusal state stays.
         */
        fun microphoneRead(
            before: MicrophoneState,
            granted: Boolean,
            refusedBefore: Boolean,
        ): MicrophoneState =
            when {
                granted -> MicrophoneState.ALLOWED
                before == MicrophoneState.ALLOWED ->
                    if (refusedBefore) MicrophoneState.REFUSED_ONCE else MicrophoneState.NOT_ALLOWED
                else -> before
            }

        private val WHITESPACE = Regex("\\s+")
        /**
         * Coach limits checked by showsCoach: 90 000 ms, which is 90 seconds, of recording.
         */
        const val COACH_MS = 90_000L
        const val COACH_WORDS = 20
    }
}
