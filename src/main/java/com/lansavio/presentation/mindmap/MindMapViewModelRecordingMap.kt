/*
 * Maps one session's recording and refreshes the summaries of the themes it touched. It reads a
 * shared unread flag first and gives way to the recorder when asked.
 */
package com.lansavio.presentation.mindmap

import com.lansavio.domain.usecase.mindmap.MapRecordingUseCase
import kotlin.jvm.internal.Ref

/**
 * Step of mapping one recording: maps it and refreshes the summaries of its themes.
 */
internal class MindMapViewModelRecordingMap(
    private val unread: Ref.BooleanRef,
    private val model: MindMapViewModel,
    private val sessionId: String,
) {
    suspend operator fun invoke(giveWay: MapYield) {
        // When the map was found unreadable, ModelFailed is reported and nothing is mapped.
        if (unread.element) {
            model.report(MindMapOutcomes.Report(MindMapError.ModelFailed)); return
        }
        model.whileProcessing {
            val outcome = model.mapRecording(sessionId)
            if (outcome is MapRecordingUseCase.Outcome.Mapped && outcome.themeIds.isNotEmpty() && !giveWay.toRecorder()) {
                model.refreshThemeSummaries(outcome.themeIds, 3, giveWay::toRecorder)
            }
            // No outcome is reported when forRecording is set.
            if (!giveWay.forRecording) model.report(MindMapOutcomes.recording(outcome))
        }
    }
}
