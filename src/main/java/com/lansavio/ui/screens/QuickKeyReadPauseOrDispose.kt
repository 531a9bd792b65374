package com.lansavio.ui.screens

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import kotlinx.coroutines.Job

/** Cancels the Quick Key read job on pause or dispose. */
class QuickKeyReadPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope,
    private val job: Job,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Cancelling here stops a read started on resume from continuing while the screen is
        // paused.
        job.cancel()
    }
}
