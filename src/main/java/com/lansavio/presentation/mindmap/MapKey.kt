package com.lansavio.presentation.mindmap

/** Which page of the map is open: the root, a theme or topic node, or one recording. */
sealed interface MapKey {
    data object Root : MapKey

    data class Node(val id: String) : MapKey

    data class Recording(val sessionId: String) : MapKey
}
