/*
 * Lets callers stop streaming as a single suspend call that forwards straight to
 * SttRepository.stopStreaming.
 */
package com.lansavio.domain.usecase.stt

import com.lansavio.domain.repository.SttRepository

class StopSttStreamingUseCase(
    private val sttRepository: SttRepository,
) {
    suspend operator fun invoke() {
        sttRepository.stopStreaming()
    }
}
