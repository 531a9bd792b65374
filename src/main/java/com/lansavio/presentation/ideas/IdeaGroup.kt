package com.lansavio.presentation.ideas

import com.lansavio.domain.model.Todo

/**
 * The ideas that belong to one recording. [recording] is `null` for ideas that
 * name no session or a session that is not among the known recordings.
 */
data class IdeaGroup(
    val recording: IdeaRecording?,
    val ideas: List<Todo>,
)
