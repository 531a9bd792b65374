/*
 * Releases the STT model only when asked, then closes the recording without stopping it. Separate
 * try blocks let the close still run if the release throws.
 */
package com.lansavio.presentation.main

import android.util.Log

import com.lansavio.domain.model.CaptureState

internal suspend fun MainViewModel.releaseAndClose(releaseStt: Boolean, capture: CaptureState?) {
    if (releaseStt) {
        try {
            sttRepository.releaseModel()
        } catch (e: Exception) {
            Log.e("MainViewModel", "Error releasing STT model in onCleared", e)
        }
    }
    try {
        closeWithoutStop(waitForCaptureStart = false, cutOffIn = capture)
    } catch (e: Exception) {
        Log.e("MainViewModel", "Error closing the recording in onCleared", e)
    }
}
