/*
 * Folds each pair of details and finishing status into the UI state, choosing the opening tab once
 * and dropping edit modes the new state disallows.
 */
package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.finish.FinishingStatus
import com.lansavio.domain.model.SessionWithDetails
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LoadSessionDetailsCollector(
    val viewModel: SessionDetailsViewModel,
) : FlowCollector<Pair<SessionWithDetails?, FinishingStatus?>> {
    override suspend fun emit(value: Pair<SessionWithDetails?, FinishingStatus?>) {
        val (details, finishing) = value
        viewModel._uiState.update {
            // A chosen tab sticks; on first load a requested tab wins, else 0 with no insights and
            // no finishing status, else 1.
            val tab = it.openingTab ?: details?.let { loaded ->
                viewModel.requestedTab ?: if (loaded.insights.isEmpty() && finishing == null) 0 else 1
            }
            // Null details set Missing; loaded details clear a stale Missing or Load error,
            // keeping any other.
            val updated = it.copy(
                sessionDetails = details,
                error = if (details == null) DetailsError.Missing else it.error.takeUnless { error ->
                    error == DetailsError.Missing || error == DetailsError.Load
                },
                openingTab = tab,
                finishing = finishing,
            )
            updated.copy(
                editingSegment = updated.editingSegment.takeIf { updated.canEditTranscript },
                editingInsight = updated.editingInsight.takeIf { updated.canEditNotes },
            )
        }
    }
}
