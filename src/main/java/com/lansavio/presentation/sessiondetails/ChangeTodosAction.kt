package com.lansavio.presentation.sessiondetails

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

/** Applies a to-do change; a failure is logged and reported as a to-do error. */
class ChangeTodosAction(private val change: suspend () -> Any?, private val viewModel: SessionDetailsViewModel) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            change()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that stopping the coroutine is never reported as a to-do
            // error.
            throw e
        } catch (e: Exception) {
            Log.e("SessionDetailsVM", "Failed to change a to-do", e)
            viewModel.reportError(DetailsError.Todo)
        }
    }
}
