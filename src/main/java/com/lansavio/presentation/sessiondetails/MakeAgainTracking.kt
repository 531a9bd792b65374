/*
 * Runs makeAgain, keeps the latest step in the shared ref and resets the ref to null once the
 * result is stored.
 */
package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.usecase.stt.MakeTextAgainUseCase

internal suspend fun SessionDetailsViewModel.makeAgainTracking(
    step: kotlin.jvm.internal.Ref.ObjectRef<MakeTextAgainUseCase.Step?>,
) {
    makeAgain(onStep = { step.element = it }, onStored = { step.element = null })
}
