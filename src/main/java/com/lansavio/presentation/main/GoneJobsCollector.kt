package com.lansavio.presentation.main

import com.lansavio.domain.finish.FinishingJob

import kotlinx.coroutines.flow.FlowCollector

/** Hands each job list to the finisher's `releaseHoldersOfGoneJobs`. */
internal class GoneJobsCollector(private val finisher: RecordingFinisher) :
    FlowCollector<List<FinishingJob>> {
    /**
     * Passes the full list every time; this class works out no difference between successive
     * lists.
     */
    override suspend fun emit(value: List<FinishingJob>) =
        finisher.releaseHoldersOfGoneJobs(value)
}
