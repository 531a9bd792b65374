package com.lansavio.presentation.sessiondetails

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Keeps the AI state in step with the loading holder and the finishing flag. */
class AiStateCollector(private val viewModel: SessionDetailsViewModel) : FlowCollector<Pair<String?, Boolean>> {
    override suspend fun emit(pair: Pair<String?, Boolean>) {
        val (holder, finishing) = pair
        // Both values are applied in one atomic update, whose lambda may run again if another
        // update races.
        viewModel._uiState.update { it.withAi(holder, finishing) }
    }
}
