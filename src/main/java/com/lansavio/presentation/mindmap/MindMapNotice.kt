package com.lansavio.presentation.mindmap

/**
 * Informational notices from a mapping run.
 */
sealed interface MindMapNotice {
    /** The older-recordings pass finished, with [mapped] recordings mapped and [withoutTopics] without topics. */
    data class OlderDone(val mapped: Int, val withoutTopics: Int) : MindMapNotice

    /** A recording was mapped but yielded no themes. */
    data object NothingFound : MindMapNotice

    /** A recording was mapped into [themes] themes. */
    data class RecordingMapped(val themes: Int) : MindMapNotice

    /**
     * This is given when the older-recordings pass is asked to start while one is already under
     * way.
     */
    data object AlreadyRunning : MindMapNotice

    data object MappingStopped : MindMapNotice

    data object UpdateStopped : MindMapNotice
}
