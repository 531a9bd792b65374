package com.lansavio.presentation.sessiondetails

import com.lansavio.presentation.main.StoppedWork
import com.lansavio.presentation.main.runUntilCapture
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Runs the type change until a recording capture takes over. The type is stored without
 * cancellation; once it is stored, the notes are rewritten. When the capture stops the work
 * before the rewrite has marked the notes replaced, the stop of the rewrite is reported.
 */
class ChangeTypeRunner(
    private val viewModel: SessionDetailsViewModel,
    private val replaced: Ref.BooleanRef,
    private val categoryId: String,
) {
    suspend operator fun invoke() {
        // The stop handler reports the rewrite only while replaced is still false.
        viewModel.activeRecorder.current.runUntilCapture(
            { if (!replaced.element) viewModel.stoppedForRecording(StoppedWork.Kind.REWRITE_NOTES) },
        ) {
            // NonCancellable lets the type store finish even when the capture cancels the work;
            // the rewrite follows only on true.
            if (withContext(NonCancellable) { viewModel.storeType(categoryId) }) {
                viewModel.rewrite { replaced.element = true }
            }
        }
    }
}
