/*
 * Loads a finishing model by trying each enabled model path in order and stopping at the first
 * successful switch. It returns Live when no paths are enabled. It returns FellBack with the error
 * when listing fails or every switch fails. Cancellation is rethrown instead of becoming a
 * fallback.
 */
package com.lansavio.domain.usecase.llm

import com.lansavio.domain.repository.FinishingModelRepository
import com.lansavio.domain.repository.LlmRepository
import java.util.concurrent.CancellationException

class LoadFinishingModelUseCase(
    private val llmRepository: LlmRepository,
    private val finishingModels: FinishingModelRepository,
) {

    suspend operator fun invoke(reserveBytes: Long = 0L): FinishingModel {
        val paths =
            try {
                finishingModels.enabledModelPaths()
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                return FinishingModel.FellBack(e)
            }
        if (paths.isEmpty()) return FinishingModel.Live

        var lastError: Throwable? = null
        for (path in paths) {
            // A negative reserve counts as zero, so a 100 MiB reserve gives 700 MiB of headroom.
            val headroom = reserveBytes.coerceAtLeast(0L) + E2B_MARGIN_BYTES
            val error = llmRepository.switchModel(path, headroom).exceptionOrNull() ?: return FinishingModel.Switched
            if (error is CancellationException) throw error
            lastError = error
        }
        // The fallback error is the last switch failure, not the first.
        return FinishingModel.FellBack(lastError ?: IllegalStateException("no finishing model loaded"))
    }

    suspend fun loadLive(): Result<Unit> = llmRepository.reloadModel()

    companion object {
        // Memory headroom added on top of the caller's reserve when switching to a finishing model.
        const val E2B_MARGIN_BYTES: Long = 600L * 1024 * 1024
    }
}
