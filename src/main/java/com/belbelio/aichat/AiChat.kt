package com.belbelio.aichat

import android.content.Context
import com.belbelio.aichat.internal.InferenceEngineImpl

/**
 * Utility object for obtaining [InferenceEngine] instances.
 *
 * Delegates to [InferenceEngineImpl], which provides the [InferenceEngine] interface for LLM operations.
 */
object AiChat {
    /** Returns the [InferenceEngine] instance for [context]. */
    fun getInferenceEngine(context: Context): InferenceEngine {
        // Whether calls share one engine is decided by InferenceEngineImpl.getInstance.
        return InferenceEngineImpl.getInstance(context)
    }
}
