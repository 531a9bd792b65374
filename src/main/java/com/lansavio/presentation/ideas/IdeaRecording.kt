package com.lansavio.presentation.ideas

import com.lansavio.domain.model.RecordingTitle

/**
 * The recording an idea came from, as a group heading carries it.
 */
data class IdeaRecording(
    val sessionId: String,
    val title: RecordingTitle,
    val createdAt: Long,
)
