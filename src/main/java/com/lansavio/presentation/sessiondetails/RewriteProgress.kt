package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.model.BatchInsightProgress

/**
 * Where a rewrite stands: its [progress], and whether it has been asked to stop.
 */
data class RewriteProgress(
    val progress: BatchInsightProgress = BatchInsightProgress.Idle,
    val stopping: Boolean = false,
)
