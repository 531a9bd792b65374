/*
 * Turns each mapping use case's outcome into a Report the screen can show. Each method matches
 * exhaustively on one outcome type and fills at most one of the two fields.
 */
package com.lansavio.presentation.mindmap

import com.lansavio.domain.usecase.mindmap.MapOlderRecordingsUseCase
import com.lansavio.domain.usecase.mindmap.MapRecordingUseCase
import com.lansavio.domain.usecase.mindmap.RefreshThemeSummariesUseCase

/**
 * Maps domain outcomes to the message a screen shows - a notice or a [MindMapError] -
 * keeping that presentation logic out of the domain.
 */
object MindMapOutcomes {

    /**
     * Both fields null means there is nothing to show; no method here sets both.
     */
    data class Report(
        val error: MindMapError? = null,
        val notice: MindMapNotice? = null,
    )

    /**
     * A model failure still passes on the outcome's mapped count inside the error.
     */
    fun older(outcome: MapOlderRecordingsUseCase.Outcome): Report = when (outcome) {
        is MapOlderRecordingsUseCase.Outcome.Finished ->
            Report(notice = MindMapNotice.OlderDone(outcome.mapped, outcome.withoutTopics))
        MapOlderRecordingsUseCase.Outcome.AlreadyRunning ->
            Report(notice = MindMapNotice.AlreadyRunning)
        is MapOlderRecordingsUseCase.Outcome.ModelFailed ->
            Report(error = MindMapError.OlderStopped(outcome.mapped))
    }

    /**
     * A write of zero summaries counts as unreadable: count 0 gives SummaryUnreadable, while count
     * 3 gives an empty Report.
     */
    fun summary(outcome: RefreshThemeSummariesUseCase.Outcome): Report = when (outcome) {
        is RefreshThemeSummariesUseCase.Outcome.Written ->
            if (outcome.count > 0) Report() else Report(error = MindMapError.SummaryUnreadable)
        is RefreshThemeSummariesUseCase.Outcome.ModelFailed ->
            Report(error = MindMapError.ModelFailed)
    }

    /**
     * Every outcome other than Mapped becomes an error.
     */
    fun recording(outcome: MapRecordingUseCase.Outcome): Report = when (outcome) {
        MapRecordingUseCase.Outcome.Skipped -> Report(error = MindMapError.TooShort)
        MapRecordingUseCase.Outcome.Unreadable -> Report(error = MindMapError.MapUnreadable)
        MapRecordingUseCase.Outcome.ModelFailed -> Report(error = MindMapError.ModelFailed)
        MapRecordingUseCase.Outcome.Failed -> Report(error = MindMapError.Save)
        is MapRecordingUseCase.Outcome.Mapped -> Report(
            notice = if (outcome.themeIds.isEmpty()) {
                // An empty themeIds list is reported as a notice, not an error.
                MindMapNotice.NothingFound
            } else {
                // The notice carries only the number of theme ids, so three ids give
                // RecordingMapped(3).
                MindMapNotice.RecordingMapped(themes = outcome.themeIds.size)
            },
        )
    }
}
