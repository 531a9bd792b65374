package com.lansavio.presentation.main

import com.lansavio.domain.usecase.finish.FinishRecordingUseCase

/** Reference to [FinishRecordingUseCase.invoke], passing the request and progress through unchanged. */
internal class FinishRecordingInvoker(private val useCase: FinishRecordingUseCase) {
    /**
     * Suspends until the use case returns and adds no retry, timeout or error handling.
     */
    suspend operator fun invoke(
        request: FinishRecordingUseCase.Request,
        progress: FinishRecordingUseCase.Progress,
    ): FinishRecordingUseCase.Outcome = useCase.invoke(request, progress)
}
