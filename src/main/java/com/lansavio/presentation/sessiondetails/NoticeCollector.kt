/*
 * Maps each stopped-work kind to a notice and offers it to the notice channel without suspending.
 */
package com.lansavio.presentation.sessiondetails

import com.lansavio.presentation.main.StoppedWork
import kotlinx.coroutines.flow.FlowCollector

/** Turns the kind of stopped work into the matching notice. */
class NoticeCollector(private val viewModel: SessionDetailsViewModel) : FlowCollector<StoppedWork.Kind> {
    override suspend fun emit(value: StoppedWork.Kind) {
        viewModel._notices.trySend(
            when (value) {
                // Any kind other than the notes rewrite yields the search notice.
                StoppedWork.Kind.REWRITE_NOTES -> DetailsNotice.RewriteStopped
                else -> DetailsNotice.SearchStopped
            },
        )
    }
}
