/*
 * Runs the step-tracked text-again work through the active recorder's runUntilCapture. On a stop,
 * any step still held in the shared ref is reported through stopOf, and a null ref reports
 * nothing.
 */
package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.usecase.stt.MakeTextAgainUseCase
import com.lansavio.presentation.main.runUntilCapture

internal suspend fun SessionDetailsViewModel.makeTextAgainRecording(
    step: kotlin.jvm.internal.Ref.ObjectRef<MakeTextAgainUseCase.Step?>,
) {
    activeRecorder.current.runUntilCapture(
        onStopped = { step.element?.let { stoppedForRecording(it.stopOf(), "Text again") } },
        work = { makeAgainTracking(step) },
    )
}
