package com.lansavio.presentation.mindmap

/**
 * A deep link into the map.
 */
sealed interface MapTarget {
    /** Open a recording's page, optionally at a given segment. */
    data class RecordingPage(
        val sessionId: String,
        val segmentId: String? = null,
    ) : MapTarget

    /** Open the map focused on a node. */
    data class Node(
        val id: String,
    ) : MapTarget

    /** Open a recording's map by id. */
    data class RecordingMap(
        val sessionId: String,
    ) : MapTarget
}
