package com.lansavio.data.datasource

import com.lansavio.domain.model.AudioSpan
import java.util.UUID

/**
 * Data-class equality includes [id], so two results built with default ids compare unequal even
 * with the same text.
 */
data class RecognitionResult(
    val text: String,
    val isComplete: Boolean,
    /**
     * Identifier for this logical recognition result.
     * Defaults to a fresh UUID for ad-hoc construction (tests, mocks, etc.).
     */
    val id: String = UUID.randomUUID().toString(),
    /**
     * Where in the source audio this was spoken, if known.
     */
    val span: AudioSpan? = null
)
