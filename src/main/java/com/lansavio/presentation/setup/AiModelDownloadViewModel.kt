package com.lansavio.presentation.setup

import android.util.Log
import androidx.lifecycle.ViewModel
import com.lansavio.data.device.DeviceTierDetector
import com.lansavio.data.service.AndroidDownloadManager
import com.lansavio.data.service.DownloadStateManager
import com.lansavio.domain.model.DownloadState
import com.lansavio.domain.model.LlmModelVariant
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

/**
 * Drives the AI model download screen.
 *
 * [startLlmDownload] starts the on-device LLM download and [llmDownloadState] lets the UI
 * reflect its progress.
 */
class AiModelDownloadViewModel @Inject constructor(
    private val androidDownloadManager: AndroidDownloadManager,
    private val downloadStateManager: DownloadStateManager,
    private val deviceTierDetector: DeviceTierDetector,
) : ViewModel() {

    /** Reactive LLM download state, for the UI to display progress. */
    val llmDownloadState: StateFlow<DownloadState> = downloadStateManager.llmDownloadState

    /** The LLM variant recommended for this device. */
    val recommendedLlmVariant: LlmModelVariant by lazy { deviceTierDetector.detectRecommendedVariant() }

    /**
     * Starts the LLM download for the variant recommended for this device.
     */
    fun startLlmDownload() {
        // The recommendation is computed once per view model, so later starts reuse the same
        // variant.
        val variant = recommendedLlmVariant
        Log.i(TAG, "Starting LLM download for recommended variant: $variant")
        androidDownloadManager.startLlmDownload(variant)
    }

    /**
     * Resumes the LLM download for the variant already chosen, or the recommended one if none is.
     */
    fun retryLlmDownload() {
        // A variant already recorded wins over the recommendation, so a retry resumes the download
        // in progress instead of switching to another variant partway through.
        val variant = downloadStateManager.llmVariant.value ?: recommendedLlmVariant
        Log.i(TAG, "Retrying LLM download for variant: $variant")
        androidDownloadManager.resumeLlmDownload(variant)
    }

    private companion object {
        const val TAG = "AiModelDownload"
    }
}
