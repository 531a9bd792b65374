package com.lansavio.presentation.ideas

import com.lansavio.domain.model.Todo

/** An idea alongside the recording it was extracted from — null when there is none. */
data class ListedIdea(
    val idea: Todo,
    val recording: IdeaRecording?,
) {
    /** The idea's first source segment, or null when it has none. */
    val firstSourceSegment: String? get() = idea.sourceSegmentIds.firstOrNull()
}
