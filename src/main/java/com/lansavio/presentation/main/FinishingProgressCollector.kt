package com.lansavio.presentation.main

import com.lansavio.domain.usecase.finish.FinishStep

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes each `(count, running step)` pair on to the finisher controller's `showFinishing`.
 */
internal class FinishingProgressCollector(private val finisher: RecordingFinisher) :
    FlowCollector<Pair<Int, FinishStep?>> {
    override suspend fun emit(value: Pair<Int, FinishStep?>) {
        val (count, step) = value
        // Runs in the collecting coroutine, so a slow showFinishing holds back the next upstream
        // emission.
        // A list with nothing running names no step, and the notice keeps the last one.
        step?.let { finisher.controller.showFinishing(count, it) }
    }
}
